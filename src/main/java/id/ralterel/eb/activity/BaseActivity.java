package id.ralterel.eb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import id.ralterel.eb.config.App;
import id.ralterel.eb.config.Routing;
import id.ralterel.eb.helpers.Localization;
import id.ralterel.eb.preferences.DevicePreferences;
import id.ralterel.eb.preferences.LoginPreferences;
import id.ralterel.eb.preferences.SitePreferences;
import id.ralterel.eb.preferences.UserPreferences;
import id.ralterel.eb.requests.HttpRequest;

import java.util.UUID;

/**
 * Gives every activity its stores, endpoints and request queue, ready once super.onCreate has run
 * (and for the fragments it restores), and one progress dialog.
 */
public class BaseActivity extends AppCompatActivity {
    public FragmentManager fragmentManager;
    public DevicePreferences devicePreferences;
    public LoginPreferences loginPreferences;
    public SitePreferences sitePreferences;
    public UserPreferences userPreferences;
    public Routing routing;
    public App app;
    public Localization localization;
    public HttpRequest httpRequest;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ready before super.onCreate, which attaches the fragments that a recreated activity (after a
        // settings change) restores.
        fragmentManager = getSupportFragmentManager();
        devicePreferences = new DevicePreferences(this);
        loginPreferences = new LoginPreferences(this);
        sitePreferences = new SitePreferences(this);
        userPreferences = new UserPreferences(this);
        routing = new Routing();
        routing.setSite(this);
        app = new App();
        app.setSite(this);
        localization = new Localization();
        httpRequest = new HttpRequest(this);
        // Every request sends device_id: the device gets its id before the first one.
        if (devicePreferences.getDeviceID() == null) {
            devicePreferences.setDeviceID(UUID.randomUUID().toString());
        }
        super.onCreate(savedInstanceState);
    }

    public void showProgressDialog(String message) {
        progressDialog = showProgress(this, progressDialog, message);
    }

    public void hideProgressDialog() {
        hideProgress(progressDialog);
    }

    /**
     * Shows the message in the given progress dialog, made for the activity when null, unless the
     * activity is finishing; returns the dialog to keep.
     */
    public static ProgressDialog showProgress(Activity activity, ProgressDialog progressDialog, String message) {
        if (activity.isFinishing()) {
            return progressDialog;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        return progressDialog;
    }

    /**
     * Safe to call without a show, more than once, and after the activity is gone.
     */
    public static void hideProgress(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // The window was already removed with the activity.
            }
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }
}
