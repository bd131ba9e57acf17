package id.ralterel.eb.adapters;

/**
 * Immutable row of an id and five values, e.g. a booking (time, status, service, number,
 * queue number).
 */
public class List_5 extends List_2 {

    private final String value3;
    private final String value4;
    private final String value5;

    public List_5(String id, String value1, String value2, String value3, String value4, String value5) {
        super(id, value1, value2);
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
    }

    public String getValue3() {
        return value3;
    }

    public String getValue4() {
        return value4;
    }

    public String getValue5() {
        return value5;
    }
}
