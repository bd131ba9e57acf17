package id.ralterel.eb.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import id.ralterel.eb.R;
import id.ralterel.eb.activity.BaseActivity;
import id.ralterel.eb.config.App;
import id.ralterel.eb.config.Routing;
import id.ralterel.eb.helpers.Localization;
import id.ralterel.eb.preferences.DevicePreferences;
import id.ralterel.eb.preferences.LoginPreferences;
import id.ralterel.eb.preferences.SitePreferences;
import id.ralterel.eb.preferences.UserPreferences;
import id.ralterel.eb.requests.HttpRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Locale;

/**
 * Gives every fragment its stores, endpoints and request queue, ready from onAttach (so before
 * onCreateView), the activity's fragment manager, one shared modal dialog and a progress dialog.
 */
public class BaseFragment extends Fragment {
    public FragmentManager fragmentManager;
    public DevicePreferences devicePreferences;
    public LoginPreferences loginPreferences;
    public SitePreferences sitePreferences;
    public UserPreferences userPreferences;
    public Routing routing;
    public App app;
    public Localization localization;
    public HttpRequest httpRequest;
    /* The modal each screen fills with its own layout; only one shows at a time. */
    public Dialog dialog;
    public BroadcastReceiver broadcastReceiver;
    ProgressDialog progressDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every screen lives in a BaseActivity, whose fields (and device id) are ready by now.
        BaseActivity activity = (BaseActivity) requireActivity();
        fragmentManager = activity.fragmentManager;
        devicePreferences = activity.devicePreferences;
        loginPreferences = activity.loginPreferences;
        sitePreferences = activity.sitePreferences;
        userPreferences = activity.userPreferences;
        routing = activity.routing;
        app = activity.app;
        localization = activity.localization;
        httpRequest = activity.httpRequest;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void showProgressDialog(String message) {
        if (getActivity() != null) {
            progressDialog = BaseActivity.showProgress(getActivity(), progressDialog, message);
        }
    }

    /**
     * Safe to call without a show, more than once, and after the fragment is detached.
     */
    public void hideProgressDialog() {
        BaseActivity.hideProgress(progressDialog);
    }

    public void alertDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.label_ok),
                (d, which) -> d.dismiss());
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * A date picker that writes the picked day into editText as "yyyy-MM-dd".
     */
    public void showDateTimePicker(EditText editText) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(requireContext(), (view, year, month, dayOfMonth) ->
                editText.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The device, request time and language fields that the app's POST bodies carry, as a query
     * string to append to a GET URL.
     */
    public String deviceQuery() {
        return "&device_id=" + devicePreferences.getDeviceID()
                + "&request_timestamp=" + Uri.encode(localization.stringDateTime(localization.getTime()))
                + "&language=" + app.getLanguageShort() + "&fulllanguage=" + Uri.encode(app.getLanguageFull());
    }

    public Animation shakeError() {
        return AnimationUtils.loadAnimation(requireContext(), R.anim.shake);
    }

    /**
     * The name of the static int field of idClass (e.g. R.id.class) that holds the view's id, or
     * "" when none does.
     */
    public String getIDName(View view, Class<?> idClass) {
        for (Field field : idClass.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                        && field.getInt(null) == view.getId()) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignored) {
                // getFields lists public fields only.
            }
        }
        return "";
    }
}
