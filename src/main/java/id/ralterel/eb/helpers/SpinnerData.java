package id.ralterel.eb.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The entries of a drop-down: each a map with "id" and "value", kept in the order given, so a
 * position in getListValue() is the same position for getId and getValue.
 */
public class SpinnerData {
    List<Map<String, String>> data = new ArrayList<>();

    public void setData(List<Map<String, String>> data) {
        this.data = data == null ? new ArrayList<>() : data;
    }

    public List<String> getListValue() {
        List<String> values = new ArrayList<>();
        for (Map<String, String> item : data) {
            values.add(item.get("value"));
        }
        return values;
    }

    /**
     * "" for a position outside the list.
     */
    public String getValue(int i) {
        return get(i, "value");
    }

    public String getId(int i) {
        return get(i, "id");
    }

    String get(int i, String key) {
        if (i < 0 || i >= data.size() || data.get(i).get(key) == null) {
            return "";
        }
        return data.get(i).get(key);
    }
}
