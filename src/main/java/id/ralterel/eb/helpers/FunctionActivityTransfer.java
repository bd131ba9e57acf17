package id.ralterel.eb.helpers;

import android.content.Context;
import android.content.Intent;

import id.ralterel.eb.activity.LoginActivity;

public class FunctionActivityTransfer {

    /**
     * Opens LoginActivity as a new task, with tipeData as the "TipeData" extra it reads.
     */
    public static void goToLogin(Context context, String tipeData) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("TipeData", tipeData);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
