// Stand-in for Google Play services' GoogleSignIn. The sign-in screen (a test, or an operator's
// activity for ACTION_SIGN_IN) answers RESULT_OK with the extras EXTRA_ID, EXTRA_EMAIL and
// EXTRA_DISPLAY_NAME; an answer without an id is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    /** The status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Task.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME));
        return Task.forResult(signedIn);
    }
}
