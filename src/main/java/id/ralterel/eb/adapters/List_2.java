package id.ralterel.eb.adapters;

/**
 * Immutable row of an id and two values, e.g. a service (icon URL, name) or a time slot
 * (staff, hours).
 */
public class List_2 {

    private final String id;
    private final String value1;
    private final String value2;

    public List_2(String id, String value1, String value2) {
        this.id = id;
        this.value1 = value1;
        this.value2 = value2;
    }

    public String getId() {
        return id;
    }

    public String getValue1() {
        return value1;
    }

    public String getValue2() {
        return value2;
    }
}
