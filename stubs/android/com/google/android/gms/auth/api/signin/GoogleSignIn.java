// Stand-in for Google Play services' GoogleSignIn. The sign-in screen (a test, or an operator's
// activity for ACTION_SIGN_IN) answers RESULT_OK with the extras EXTRA_ID, EXTRA_EMAIL and
// EXTRA_DISPLAY_NAME; an answer without an id is a cancelled sign-in. Asked for an ID token, it
// signs one for the server's client id, naming the account (a JWT signed with ID_TOKEN_KEY, which
// the backend stand-in checks, in place of Google's key pair).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    /** The status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    /** The key ID tokens are signed with (HS256). */
    static final String ID_TOKEN_KEY = "google-sign-in-stand-in";

    static GoogleSignInAccount signedIn;
    /** What the last sign-in intent asked for. */
    static GoogleSignInOptions requested;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Task.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String id = data.getStringExtra(EXTRA_ID), email = data.getStringExtra(EXTRA_EMAIL), name = data.getStringExtra(EXTRA_DISPLAY_NAME);
        String clientId = requested == null ? null : requested.serverClientId;
        signedIn = new GoogleSignInAccount(id, email, name, clientId == null ? null : idToken(clientId, id, email, name));
        return Task.forResult(signedIn);
    }

    /** A JWT for the audience naming the account (sub, email, name), valid for an hour. */
    static String idToken(String audience, String id, String email, String name) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        try {
            String claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience).put("sub", id)
                    .put("email", email).put("name", name).put("exp", System.currentTimeMillis() / 1000 + 3600).toString();
            String body = Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags)
                    + "." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ID_TOKEN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return body + "." + Base64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)), flags);
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
