/*
 * Shows a long-duration Snackbar; the view only anchors it to a parent layout.
 */
package id.ralterel.eb.helpers;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarMessage {

    public static void showLong(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
