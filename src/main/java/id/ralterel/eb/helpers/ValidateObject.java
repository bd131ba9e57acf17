package id.ralterel.eb.helpers;

import org.json.JSONObject;

/**
 * Reads a JSON value as text without throwing.
 */
public class ValidateObject {

    /**
     * An absent key gives "", a JSON null the text "null" (which callers treat as "not set").
     */
    public static String nullString(JSONObject object, String key) {
        if (object != null && key != null && object.has(key) && object.isNull(key)) {
            return "null";
        }
        return nullString(object, key, "");
    }

    /**
     * An absent key or a JSON null gives the fallback.
     */
    public static String nullString(JSONObject object, String key, String fallback) {
        if (object == null || key == null || object.isNull(key)) {
            return fallback;
        }
        return String.valueOf(object.opt(key));
    }
}
