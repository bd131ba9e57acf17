// Stand-in for Firebase's FirebaseInstanceId. There is no Firebase backend here: the push token is
// a random one made on the device the first time it is asked for and kept in the application's
// SharedPreferences, so it stays the same across calls and restarts.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS = "FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** Kept in memory only when no application is at hand to store it. */
    private String processToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context context = application();
        if (context == null) {
            if (processToken == null) processToken = newToken();
            return processToken;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = newToken();
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return token.toString();
    }

    /** The running application (Firebase finds it through its own start-up provider). */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
