package id.ralterel.eb.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session of the signed-in user (token, profile, contacts), stored as plain strings by key.
 */
public class LoginPreferences {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Context loginPreferencesContext;
    int PrivateMode = Context.MODE_PRIVATE;
    /* Shared Preferences Name*/
    public static final String PrefName = "LoginPreferences";

    public LoginPreferences(Context c) {
        this.loginPreferencesContext = c;
        preferences = c.getSharedPreferences(PrefName, PrivateMode);
        editor = preferences.edit();
    }

    public void setData(String key, String value) {
        editor.putString(key, value).commit();
    }

    /**
     * Returns "" when the key was never set, never null.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }
}
