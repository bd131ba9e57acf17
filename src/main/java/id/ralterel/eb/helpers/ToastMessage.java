/*
 * Shows a plain long toast with the given text in the given context.
 */
package id.ralterel.eb.helpers;

import android.content.Context;
import android.widget.Toast;

public class ToastMessage {

    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
