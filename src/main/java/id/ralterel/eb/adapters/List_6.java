package id.ralterel.eb.adapters;

/**
 * Immutable row of an id and six values, e.g. a homecare visit or a social media entry.
 */
public class List_6 extends List_5 {

    private final String value6;

    public List_6(String id, String value1, String value2, String value3, String value4, String value5, String value6) {
        super(id, value1, value2, value3, value4, value5);
        this.value6 = value6;
    }

    public String getValue6() {
        return value6;
    }
}
