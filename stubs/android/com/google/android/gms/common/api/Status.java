// Stand-in for Google Play services' Status: a status code, and for a code that the user can
// resolve, the screen (an Intent) that resolves it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) throw new IntentSender.SendIntentException("no resolution for status " + statusCode);
        activity.startActivityForResult(resolution, requestCode);
    }
}
