/*
 * Shows a long toast with a custom layout pinned to the top edge and stretched across the width.
 * Both public methods pass a layout and a text id to show, which inflates that layout, sets the
 * message and displays it.
 */
package id.ralterel.eb.helpers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import id.ralterel.eb.R;

/**
 * A long toast near the top of the screen: red for an error, green for a success.
 */
public class CustomToast {

    public void Show_Toast(Context context, View view, String error) {
        show(context, R.layout.custom_toast, R.id.toast_error, error);
    }

    public void Show_Toast_Success(Context context, View view, String message) {
        show(context, R.layout.custom_toast_success, R.id.toast_success, message);
    }

    @SuppressWarnings("deprecation")
    void show(Context context, int layoutId, int textId, String message) {
        View layout = LayoutInflater.from(context).inflate(layoutId, null);
        ((TextView) layout.findViewById(textId)).setText(message);

        Toast toast = new Toast(context.getApplicationContext());
        // Offsets of 0 place it flush with the top, spanning the full width.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
