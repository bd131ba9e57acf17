package id.ralterel.eb.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Like SpinnerData, with the ids as a list too. getValue(size) gives "", which callers use to
 * tell that a looked-up text was not in the list.
 */
public class ListData extends SpinnerData {

    public List<String> getListId() {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> item : data) {
            ids.add(item.get("id"));
        }
        return ids;
    }
}
