package id.ralterel.eb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import id.ralterel.eb.fragment.Home_Fragment;
import id.ralterel.eb.fragment.Login_Fragment;
import id.ralterel.eb.preferences.LoginPreferences;
import id.ralterel.eb.start.Host;

/** Runs the app from its launcher against the backend stand-in, as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected BackendServer backend;
    protected Activity activity;

    @Before
    public void startBackend() throws ReflectiveOperationException {
        backend = Host.backend();
        backend.reset();
        // A new process starts without the snackbar queue of the one before (Robolectric keeps
        // library statics between tests, and a long snackbar left current would hold every later
        // one back).
        java.lang.reflect.Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** Launches the app and waits for the login screen. */
    protected Login_Fragment launchToLogin() {
        activity = Host.launch();
        return waitFor(Login_Fragment.class);
    }

    /** Logs in with the seeded user (or another) through the login screen and waits for Home. */
    protected Home_Fragment login(String username, String password) {
        launchToLogin();
        type(R.id.tilUserName, username);
        type(R.id.tilPassword, password);
        click(R.id.btnSignIn);
        return waitFor(Home_Fragment.class);
    }

    protected Home_Fragment login() {
        return login("andi", "rahasia123");
    }

    /** Turns the app (following any activity it starts) until the container shows the type. */
    protected <T extends Fragment> T waitFor(Class<T> type) {
        assertTrue("screen " + type.getSimpleName() + ", but: " + Host.describe(activity),
                until(() -> type.isInstance(Host.screen(activity))));
        return type.cast(Host.screen(activity));
    }

    /** Turns the app until the condition holds (10 s at most), following started activities. */
    protected boolean until(java.util.function.BooleanSupplier condition) {
        return Host.runUntil(() -> {
            Activity next = Host.follow(activity);
            if (next != null) {
                activity = next;
            }
            return condition.getAsBoolean();
        }, 10000);
    }

    protected View view(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return v != null ? v : activity.findViewById(id);
    }

    protected void click(int id) {
        View v = view(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
        Host.run(100);
    }

    protected void type(int id, String text) {
        View v = view(id);
        EditText edit = v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (EditText) v;
        edit.setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether a progress dialog still shows. */
    protected static boolean waiting() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Waits for the toast of a failed connection, with no progress dialog left open. */
    protected void failedToConnect() {
        assertTrue(until(() -> activity.getString(R.string.msg_failedconnectserver).equals(toast())));
        assertFalse(waiting());
        ShadowToast.reset();
    }

    /** Grants location and gives the device a GPS fix, as the phone's location service would. */
    protected void locate() {
        locate(-6.9175, 107.6191);
    }

    protected void locate(double latitude, double longitude) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Ends a pull on the layout: the spinner shows and its refresh listener runs (the gesture's
     * animation does not run under Robolectric). */
    protected void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Posts a form to the backend with the logged-in user's session, as the hospital's own side (or the app
     * elsewhere) may; the answer must be a success, whose data it returns. */
    protected JSONObject postAsUser(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("token=" + new LoginPreferences(activity).getString("token") + "&" + form).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    protected JSONArray table(String name) throws JSONException {
        return backend.snapshot().getJSONArray(name);
    }
}
