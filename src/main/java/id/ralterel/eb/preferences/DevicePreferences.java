/*
 * Wraps one app-private SharedPreferences file holding device settings: the login flag, an
 * ambulance-monitor flag and URL, Firebase token, device ID, site title and device state. The
 * constructor opens the file and keeps one editor that every setter reuses and commits
 * synchronously. Getters return a fixed default when a key is absent.
 */
package id.ralterel.eb.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class DevicePreferences {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Context devicePreferencesContext;
    int PrivateMode = Context.MODE_PRIVATE;
    /* Shared Preferences Name*/
    public static final String PrefName = "DevicePrefrences";

    /* Constructor*/
    public DevicePreferences(Context c) {
        this.devicePreferencesContext = c;
        preferences = c.getSharedPreferences(PrefName, PrivateMode);
        // All setters share this single editor, and each one commits straight away, so no edit is
        // left pending for a later call.
        editor = preferences.edit();
    }

    public void setDeviceLogin(boolean login){
        editor.putBoolean("is_login", login).commit();
    }

    public Boolean getDeviceMonitorAmb(){
        return preferences.getBoolean("monitor_ambulan",false);
    }

    public void setDeviceMonitorAmb(Boolean monitor){
        editor.putBoolean("monitor_ambulan", monitor).commit();
    }

    public String getDeviceUrlMonitorAmb() {
        return preferences.getString("url", "");
    }

    public void setDeviceUrlMonitorAmb(String url) {
        editor.putString("url", url).commit();
    }

    public String getFirebaseToken() {
        // The null default lets callers tell a token that was never stored apart from an empty
        // one.
        return preferences.getString("firebaseToken", null);
    }

    public void setFirebaseToken(String token){
        editor.putString("firebaseToken", token);
        editor.commit();
    }

    public String getDeviceID(){
        return preferences.getString("device_id", null);
    }

    public void setDeviceID(String deviceId){
        editor.putString("device_id", deviceId).commit();
    }

    public String getSiteTitle(){
        return preferences.getString("site_title", "-");
    }

    public void setSiteTitle(String siteTitle){
        editor.putString("site_title", siteTitle).commit();
    }

    public String getDeviceState(){
        // The default "0" is returned until a state has been stored.
        return preferences.getString("device_state", "0");
    }

    public void setDeviceState(String state){
        editor.putString("device_state", state).commit();
    }

    public boolean deviceIsLogin(){
        return preferences.getBoolean("is_login", false);
    }

    /**
     * Removes every key in this file but the device ID and the Firebase token, which belong to the
     * device rather than to a session, so afterwards deviceIsLogin is false.
     */
    public void clear() {
        // Both values must be read before the commit wipes them; if either is null, putString with
        // null removes that key instead of keeping it.
        String deviceId = getDeviceID(), token = getFirebaseToken();
        editor.clear();
        // On commit, Android applies the clear before these puts whatever the call order, so the
        // two keys survive.
        editor.putString("device_id", deviceId).putString("firebaseToken", token);
        editor.commit();
    }
}
