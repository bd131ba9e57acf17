/*
 * Keeps the server's site settings as strings in the private SharedPreferences file
 * "SitePreferences". Each named getter and setter passes a fixed key to getString or setString, so
 * a value is read back only under the key it was written with, and getString gives "" for a key
 * never written. One Editor, made in the constructor, serves every write, and each write is
 * committed at once.
 */
package id.ralterel.eb.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The site settings the server sends with the device check and the home sync. Every getter
 * returns "" when the value was never set.
 */
public class SitePreferences {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Context sitePreferencesContext;
    int PrivateMode = Context.MODE_PRIVATE;
    /* Shared Preferences Name*/
    public static final String PrefName = "SitePreferences";

    public SitePreferences(Context c) {
        this.sitePreferencesContext = c;
        // Android hands back the same SharedPreferences object for the same name, so separate
        // SitePreferences instances see one another's writes.
        preferences = c.getSharedPreferences(PrefName, PrivateMode);
        editor = preferences.edit();
    }

    public String getSiteTitle() {
        return getString("site_title");
    }

    public void setSiteTitle(String siteTitle) {
        setString("site_title", siteTitle);
    }

    public void setSiteEmail(String email) {
        setString("site_email", email);
    }

    public String getIsLayanan() {
        return getString("isAllowLayanan");
    }

    public void setIsLayanan(String isLayanan) {
        setString("isAllowLayanan", isLayanan);
    }

    /**
     * Stored under "isAntrianEnabled", the key Home_Fragment reads back through getString.
     */
    public String getIsAntrian() {
        return getString("isAntrianEnabled");
    }

    public void setIsAntrian(String isAntrian) {
        setString("isAntrianEnabled", isAntrian);
    }

    public String getSiteManualBook() {
        return getString("urlManualBookEB");
    }

    public void setSiteManualBook(String url) {
        setString("urlManualBookEB", url);
    }

    public String getSiteUrlSebaranCovid() {
        return getString("urlSebaranCovid");
    }

    public void setSiteUrlSebaranCovid(String url) {
        setString("urlSebaranCovid", url);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void setString(String key, String value) {
        // commit writes the file before the setter returns, rather than in the background as apply
        // would.
        editor.putString(key, value).commit();
    }
}
