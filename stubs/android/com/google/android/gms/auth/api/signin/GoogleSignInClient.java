// Stand-in for Google Play services' GoogleSignInClient: there is no Google sign-in service on
// these machines, so the sign-in intent goes to whatever activity handles
// GoogleSignIn.ACTION_SIGN_IN, which hands the chosen account back in its result intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.requested = options;
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    /** Forgets the signed-in account, so the next sign-in asks for one again. */
    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Task.forResult(null);
    }
}
