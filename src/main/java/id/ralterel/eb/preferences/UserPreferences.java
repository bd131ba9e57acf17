package id.ralterel.eb.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Facts about the user kept apart from the session: the time of the pending emergency request,
 * how and as whom the user last signed in.
 */
public class UserPreferences {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Context userPreferencesContext;
    int PrivateMode = Context.MODE_PRIVATE;
    /* Shared Preferences Name*/
    public static final String PrefName = "UserPreferences";

    public UserPreferences(Context c) {
        this.userPreferencesContext = c;
        preferences = c.getSharedPreferences(PrefName, PrivateMode);
        editor = preferences.edit();
    }

    /**
     * The request's "yyyy-MM-dd HH:mm:ss" timestamp, or "" when no request is pending.
     */
    public String getCurrentTimeEB() {
        return preferences.getString("curent_time_eb", "");
    }

    public void setCurrentTimeEB(String time) {
        editor.putString("curent_time_eb", time).commit();
    }

    public void setLastLogin(String lastLogin) {
        editor.putString("last_login", lastLogin).commit();
    }

    public void setUsername(String username) {
        editor.putString("username", username).commit();
    }
}
