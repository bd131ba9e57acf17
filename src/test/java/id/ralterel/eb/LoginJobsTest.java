/*
 * Drives the login side of the app end to end through the helpers of JobTest. Each test launches
 * through Host, types into fields, clicks, waits for a fragment, and then checks two things: what
 * the screen, toast, snackbar or alert shows, and what the backend's tables (devices, sessions,
 * users, telepon, mails) and LoginPreferences now hold. The private helpers at the end fill and
 * submit the registration form, pick a birth date, and read CustomToast and snackbar texts. Steps
 * inside a test depend on their order, because later checks read the newest row of a table or the
 * latest toast. Each test starts from a backend reset by JobTest's @Before.
 */
package id.ralterel.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import id.ralterel.eb.activity.LoginActivity;
import id.ralterel.eb.activity.MainActivity;
import id.ralterel.eb.fragment.Home_Fragment;
import id.ralterel.eb.fragment.Login_Fragment;
import id.ralterel.eb.fragment.Register_Fragment;
import id.ralterel.eb.fragment.Resetpass_Fragment;
import id.ralterel.eb.fragment.Slideshow_Fragment;
import id.ralterel.eb.fragment.Verifikasi_Fragment;
import id.ralterel.eb.preferences.DevicePreferences;
import id.ralterel.eb.preferences.LoginPreferences;
import id.ralterel.eb.start.Host;

/** Jobs L1 to L8: the login side, from the launcher's start against the backend stand-in. */
public class LoginJobsTest extends JobTest {

    /** L1: a fresh device registers and lands on login; once logged in, a new launch reopens Home. */
    @Test
    public void launchShowsLoginThenRestoresTheSession() throws Exception {
        // After this login the devices and sessions tables are read at index 0, so the test
        // expects this run's registration and session to be their first rows.
        login();
        JSONObject device = table("devices").getJSONObject(0);
        assertEquals(new DevicePreferences(activity).getDeviceID(), device.getString("device_id"));
        // The device row must carry a push token, so the device registration sends a non-empty
        // token_fcm.
        assertFalse(device.getString("token_fcm").isEmpty());
        String token = table("sessions").getJSONObject(0).getString("token");

        // The second launch comes without any logout, so the stored session must be reused. The
        // app goes straight to Home inside MainActivity, and the preferences still hold the token
        // from the session row and the profile fields saved at login.
        activity = Host.launch();
        waitFor(Home_Fragment.class);
        assertTrue(activity instanceof MainActivity);
        assertEquals(token, prefs("token"));
        assertEquals("3273010101900001", prefs("ktp"));
        assertEquals("1990-01-01", prefs("tanggalLahir"));
    }

    /** L1 and L3 for an unverified account: login, and later a launch, open MainActivity's verification. */
    @Test
    public void unverifiedUserIsSentToVerification() throws Exception {
        // Logging in with the unverified seeded account opens Verifikasi_Fragment instead of Home,
        // and the preferences record the status "unverified".
        launchToLogin();
        type(R.id.tilUserName, "citra");
        type(R.id.tilPassword, "rahasia123");
        click(R.id.btnSignIn);
        waitFor(Verifikasi_Fragment.class);
        assertTrue(activity instanceof MainActivity);
        assertEquals("unverified", prefs("status"));

        // A relaunch with that stored session returns to verification, which shows the account's
        // e-mail in userID.
        activity = Host.launch();
        waitFor(Verifikasi_Fragment.class);
        assertTrue(activity instanceof MainActivity);
        assertEquals("citra@example.com", text(R.id.userID));
    }

    /** L1's other answers: an ended session is cleared to login; a caller's device opens registration; a failed check lets go of the screen. */
    @Test
    public void launchFollowsTheDeviceCheckAnswer() throws Exception {
        // expireSession ends this device's session on the server. The next launch's device check
        // then clears the stored token to "" but keeps the device id, so the device is not
        // registered again.
        login();
        String device = new DevicePreferences(activity).getDeviceID();
        backend.expireSession(device);
        activity = Host.launch();
        waitFor(Login_Fragment.class);
        assertEquals("", prefs("token"));
        assertEquals(device, new DevicePreferences(activity).getDeviceID());

        // Once the device belongs to a caller, the device check answers with registration, and the
        // launch opens Register_Fragment.
        backend.registerCaller(device, "081200000001", "Dewi");
        activity = Host.launch();
        waitFor(Register_Fragment.class);

        // The device check is made to answer HTTP 500. failedToConnect then waits for the
        // connection-failure toast and checks that no progress dialog is left open.
        backend.breakRoute("v1/authentication/device-check", 500);
        activity = Host.launch();
        failedToConnect();
    }

    /** L1 and L8: left on the splash, before or while the slides load, the app ends quietly; sent away then, it shows login on return, and again when a setting change recreates it. */
    @Test
    public void launchLeftOrSentAwayEarly() {
        // The splash is left at 1000 ms and then at 3100 ms, which the test's note ties to before
        // and while the slides load. Two back presses in a row satisfy the two-press exit rule.
        // Holding the backend's monitor keeps the slides' answer back until the activity is
        // destroyed, and Host.run(2000) then lets that late answer arrive for an activity that is
        // gone.
        for (int shown : new int[]{1000, 3100}) {
            ActivityController<LoginActivity> app = Robolectric.buildActivity(LoginActivity.class).setup();
            synchronized (backend) { // the slides come late
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown));
                app.get().onBackPressed();
                app.get().onBackPressed();
                app.pause().stop().destroy();
            }
            Host.run(2000);
        }

        // This time the activity is only stopped, not destroyed, while the slides are held back.
        // The answer arrives during Host.run(1000), while the activity is in the background.
        // Restarting must still end on login, and so must recreating the activity.
        ActivityController<LoginActivity> app = Robolectric.buildActivity(LoginActivity.class).setup();
        synchronized (backend) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            app.pause().stop();
        }
        Host.run(1000);
        activity = app.restart().resume().get();
        waitFor(Login_Fragment.class);
        activity = app.recreate().get(); // a setting (language, dark theme) changes
        waitFor(Login_Fragment.class);
    }

    /** L2: with slides allowed the slideshow shows them; skipping goes on to the device check. */
    @Test
    public void slideshowShowsSlidesAndSkipGoesToLogin() throws Exception {
        // With isAllowSlideshow set to "1", the slideshow comes before login. The devices table
        // stays empty until skip is pressed, so the device check runs only after skipping, and
        // exactly one row exists afterwards.
        backend.setSite("isAllowSlideshow", "1");
        activity = Host.launch();
        waitFor(Slideshow_Fragment.class);
        RecyclerView slides = (RecyclerView) view(R.id.imageSlider);
        assertEquals(3, slides.getAdapter().getItemCount());
        // Adapter items exist before any child view is laid out, so the looper is turned until the
        // first slide's view exists before its title is read.
        assertTrue(until(() -> slides.getChildCount() > 0));
        assertEquals("Tekan 3 detik saat darurat", ((TextView) slides.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(0, table("devices").length());
        click(R.id.tvLewati);
        waitFor(Login_Fragment.class);
        assertEquals(1, table("devices").length());
        assertEquals("Emergency Button RSUD Ralterel", text(R.id.tvKeterangan));
    }

    /** L3: username and password log in, store the session and open Home. */
    @Test
    public void logInWithUsernameAndPassword() throws Exception {
        // The session row holds this device's id and the same token that the preferences store.
        // The profile and site values, including telp_psc1, are copied into LoginPreferences at
        // login.
        login();
        assertTrue(activity instanceof MainActivity);
        JSONObject session = table("sessions").getJSONObject(0);
        assertEquals(new DevicePreferences(activity).getDeviceID(), session.getString("device_id"));
        assertEquals(session.getString("token"), prefs("token"));
        assertEquals("andi", prefs("username"));
        assertEquals("1", prefs("user_id"));
        assertEquals("081234567890", prefs("nomor"));
        assertEquals("119", prefs("telp_psc1"));
        assertTrue(new DevicePreferences(activity).deviceIsLogin());
    }

    /** L3's rules: empty field, the server's validation, a wrong password, an account in use elsewhere. */
    @Test
    public void logInRefusesEmptyInvalidWrongAndBusyAccounts() throws Exception {
        // With the password left empty, the app refuses locally with msg_harusisidatasemua in a
        // CustomToast, and sends no request.
        launchToLogin();
        type(R.id.tilUserName, "andi");
        click(R.id.btnSignIn);
        assertEquals(activity.getString(R.string.msg_harusisidatasemua), customToast());

        // A username of three spaces gets past the app's empty check. The server's validation then
        // answers, and its message arrives as a plain toast, so the test waits for it.
        type(R.id.tilUserName, "   ");
        type(R.id.tilPassword, "rahasia123");
        click(R.id.btnSignIn);
        assertTrue(until(() -> "Username wajib diisi".equals(toast())));

        type(R.id.tilUserName, "andi");
        // A wrong password comes back from the server and is shown in a snackbar, not a toast.
        type(R.id.tilPassword, "salah");
        click(R.id.btnSignIn);
        assertTrue(until(() -> "Username atau password salah".equals(snackbar())));

        // This request logs the same account in from another device id, so the app's next login
        // with the right password is answered with a notice alert that the account is logged in on
        // another device.
        post("v1/authentication/login", "username=andi&password=rahasia123&device_id=other-phone");
        type(R.id.tilPassword, "rahasia123");
        click(R.id.btnSignIn);
        assertTrue(until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("login di perangkat lain")));
        assertEquals(activity.getString(R.string.msg_pemberitahuan), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // After that refusal the app stays on login and stores no token, and the sessions table
        // still holds only the other phone's session.
        assertTrue(Host.screen(activity) instanceof Login_Fragment);
        assertEquals("", prefs("token"));
        assertEquals(1, table("sessions").length());
    }

    /** L4: a cancelled Google sign-in stays on login; a signed-in account is created and logged in. */
    @Test
    public void logInWithGoogle() throws Exception {
        // Clicking the sign-in button starts the sign-in intent for a result. receiveResult hands
        // the outcome back to the activity. A cancelled result must leave login showing and add no
        // user.
        launchToLogin();
        int users = table("users").length();
        click(R.id.googleSignIn);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        Host.run(500);
        assertTrue(Host.screen(activity) instanceof Login_Fragment);
        assertEquals(users, table("users").length());

        click(R.id.googleSignIn);
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A successful result carries an id, an e-mail and a display name. The backend creates a
        // user with that google_id, and the username drops the space from the display name: "Sari
        // Dewi" becomes "SariDewi". The app then logs in with the newest session's token.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-4711")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "sari@gmail.com")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Sari Dewi"));
        waitFor(Home_Fragment.class);
        assertEquals(users + 1, table("users").length());
        JSONObject user = last("users");
        assertEquals("g-4711", user.getString("google_id"));
        assertEquals("SariDewi", user.getString("username"));
        assertEquals("SariDewi", prefs("username"));
        assertEquals(last("sessions").getString("token"), prefs("token"));
    }

    /** L5: registering stores an unverified account, mails the activation link and returns to login. */
    @Test
    public void registerCreatesAccountAndReturnsToLogin() throws Exception {
        launchToLogin();
        registerBudi();
        // The success message is checked only by its prefix. The stored user keeps the unverified
        // status, the KTP, and the picked date as "1995-05-17". The phone number goes to the
        // telepon table, and the activation mail goes to the registered address.
        assertTrue(toast().startsWith("Registrasi berhasil"));
        JSONObject user = last("users");
        assertEquals("budi", user.getString("username"));
        assertEquals("unverified", user.getString("status"));
        assertEquals("1995-05-17", user.getString("tanggalLahir"));
        assertEquals("3273010101950002", user.getString("ktp"));
        assertEquals("081298765432", last("telepon").getString("nomor"));
        assertEquals("budi@mail.com", last("mails").getString("to"));
    }

    /** L5's rules: KTP and birth date when queueing is on, username and e-mail patterns, server validation. */
    @Test
    public void registerChecksFieldsPatternsAndServerValidation() throws Exception {
        // Each step fixes one field and breaks the next, so every refusal comes from a single
        // rule. The steps are an empty KTP while queueing is on, a username with a space, an
        // e-mail without a top-level domain, and finally a username that is already taken, which
        // only the server rejects. The users count stays unchanged throughout.
        launchToLogin();
        int users = table("users").length();
        openRegister();
        fillRegister("Budi Santoso", "", "budi@mail.com", "budi");
        click(R.id.btnRegister);
        assertEquals(activity.getString(R.string.msg_harusisidatasemua), customToast());

        type(R.id.tilNomerKTP, "3273010101950002");
        pickBirthDate();
        type(R.id.tilUserName, "bu di");
        click(R.id.btnRegister);
        assertEquals(activity.getString(R.string.msg_usertidakvalid), customToast());

        type(R.id.tilUserName, "budi");
        type(R.id.tilEmail, "budi@mail");
        click(R.id.btnRegister);
        assertEquals(activity.getString(R.string.msg_emailtidakvalid), customToast());

        type(R.id.tilUserName, "andi");
        type(R.id.tilEmail, "budi@mail.online");
        click(R.id.btnRegister);
        assertTrue(until(() -> "Username sudah digunakan".equals(toast())));
        assertTrue(Host.screen(activity) instanceof Register_Fragment);
        assertEquals(users, table("users").length());
    }

    /** L5 with queueing off: neither KTP nor birth date is asked for, and no birth date is sent. */
    @Test
    public void registerWithoutQueueingNeedsNoKtpOrBirthDate() throws Exception {
        // With isAntrianEnabled set to "0", the same form with an empty KTP and no picked date is
        // accepted, and the stored user's tanggalLahir is an empty string.
        backend.setSite("isAntrianEnabled", "0");
        launchToLogin();
        openRegister();
        fillRegister("Budi Santoso", "", "budi@mail.com", "budi");
        click(R.id.btnRegister);
        waitFor(Login_Fragment.class);
        assertEquals("", last("users").getString("tanggalLahir"));
    }

    /** L6: the reset form mails a reset link to a known address. */
    @Test
    public void resetPasswordMailsTheLink() throws Exception {
        // registerBudi already sent the activation mail, so the reset mail must be the second row
        // of mails.
        launchToLogin();
        registerBudi();
        click(R.id.tvLupaPassword);
        waitFor(Resetpass_Fragment.class);
        // Resetpass_Fragment serves both reset and resend, and its label_resetpass heading shows
        // which one was opened.
        assertEquals(activity.getString(R.string.label_resetpass), text(R.id.tvTipeReset));
        type(R.id.tilEmail, "budi@mail.com");
        click(R.id.btnResetPass);
        assertTrue(until(() -> (activity.getString(R.string.msg_resetpasskirim) + "budi@mail.com").equals(snackbar())));
        JSONObject mail = last("mails");
        assertEquals(2, table("mails").length());
        assertEquals("budi@mail.com", mail.getString("to"));
        assertEquals("Reset password", mail.getString("subject"));
    }

    /** L7: an unverified account asks for its activation link again. */
    @Test
    public void resendActivationLinkMailsItAgain() throws Exception {
        // The same form, opened from tvKirimAktivasi, sends the activation mail again. Success
        // shows both a snackbar and a CustomToast, and the second mail row carries the activation
        // subject.
        launchToLogin();
        registerBudi();
        click(R.id.tvKirimAktivasi);
        waitFor(Resetpass_Fragment.class);
        assertEquals(activity.getString(R.string.label_kirimulanglinkativasi), text(R.id.tvTipeReset));
        type(R.id.tilEmail, "budi@mail.com");
        click(R.id.btnResetPass);
        assertTrue(until(() -> (activity.getString(R.string.msg_kirimaktivasi) + "budi@mail.com").equals(snackbar())));
        assertEquals("Link aktivasi sudah dikirim ke budi@mail.com", customToast());
        JSONArray mails = table("mails");
        assertEquals(2, mails.length());
        assertEquals("Aktivasi akun", mails.getJSONObject(1).getString("subject"));
    }

    /** L6 and L7's rules: empty or invalid e-mail, an unknown address, an account already active. */
    @Test
    public void mailLinksRefuseBadUnknownAndActiveAddresses() throws Exception {
        // verifyUser makes the account active before the forms are tried, so the activation
        // request must be refused later.
        launchToLogin();
        registerBudi();
        backend.verifyUser("budi");
        click(R.id.tvLupaPassword);
        waitFor(Resetpass_Fragment.class);
        // An empty e-mail gives the same invalid-e-mail message as a malformed one. Resetting the
        // toasts makes sure the next check reads the toast from the second click, not the first.
        click(R.id.btnResetPass);
        assertEquals(activity.getString(R.string.msg_emailtidakvalid), customToast());
        ShadowToast.reset();
        type(R.id.tilEmail, "budi@mail");
        click(R.id.btnResetPass);
        assertEquals(activity.getString(R.string.msg_emailtidakvalid), customToast());
        type(R.id.tilEmail, "siapa@mail.online");
        click(R.id.btnResetPass);
        assertTrue(until(() -> "Email siapa@mail.online tidak terdaftar".equals(snackbar())));

        click(R.id.tvKembaliMasuk);
        waitFor(Login_Fragment.class);
        click(R.id.tvKirimAktivasi);
        waitFor(Resetpass_Fragment.class);
        type(R.id.tilEmail, "budi@mail.com");
        click(R.id.btnResetPass);
        // Because the account is already active, no mail is sent, and mails keeps only the
        // registration's activation mail.
        assertTrue(until(() -> "Akun dengan email budi@mail.com sudah aktif".equals(snackbar())));
        assertEquals(1, table("mails").length());
    }

    /** L8: back leaves the slideshow and the forms; two presses within 3 s exit, slower ones do not. */
    @Test
    public void backLeavesScreensAndTwoQuickPressesExit() throws Exception {
        // Back returns each of the slideshow, registration and reset screens to login. On login,
        // the first press only shows msg_keluar.
        backend.setSite("isAllowSlideshow", "1");
        activity = Host.launch();
        waitFor(Slideshow_Fragment.class);
        activity.onBackPressed();
        waitFor(Login_Fragment.class);
        click(R.id.tvRegister);
        waitFor(Register_Fragment.class);
        activity.onBackPressed();
        waitFor(Login_Fragment.class);
        click(R.id.tvLupaPassword);
        waitFor(Resetpass_Fragment.class);
        activity.onBackPressed();
        waitFor(Login_Fragment.class);

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.msg_keluar), toast());
        // 3500 ms is longer than the 3 s window, so the next press counts as a first press again:
        // it shows one more toast and does not finish. The press 2500 ms after it falls inside the
        // window and finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        int shown = ShadowToast.shownToastCount();
        activity.onBackPressed();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Registers Budi through the form (queueing on) and waits for the login screen. */
    private void registerBudi() {
        // The default site settings have queueing on, so the form needs both the KTP and the birth
        // date before it is submitted.
        openRegister();
        fillRegister("Budi Santoso", "3273010101950002", "budi@mail.com", "budi");
        pickBirthDate();
        click(R.id.btnRegister);
        waitFor(Login_Fragment.class);
    }

    private void openRegister() {
        click(R.id.tvRegister);
        waitFor(Register_Fragment.class);
    }

    /**
     * The phone number and password are the same for every registration. Passing an empty ktp
     * leaves that field blank for the rule checks.
     */
    private void fillRegister(String nama, String ktp, String email, String username) {
        type(R.id.tilNamaLengkap, nama);
        type(R.id.tilNomerKTP, ktp);
        type(R.id.tilEmail, email);
        type(R.id.tilNomorTelepon, "081298765432");
        type(R.id.tilUserName, username);
        type(R.id.tilPassword, "budi12345");
    }

    /** Taps the birth date field and picks 17 May 1995 in its date picker. */
    private void pickBirthDate() {
        ((TextInputLayout) view(R.id.tilTanggalLahir)).getEditText().performClick();
        // The date picker's months start at zero, so month 4 is May. That is why the stored date
        // reads "1995-05-17".
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1995, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.run lets the picker's callback write the chosen date into the field before the form
        // is submitted.
        Host.run(100);
    }

    /**
     * A new LoginPreferences is built from the current activity, so values written by any earlier
     * activity are seen.
     */
    private String prefs(String key) {
        return new LoginPreferences(activity).getString(key);
    }

    /**
     * The newest row is the last index, which makes this helper depend on the order in which the
     * backend appends rows.
     */
    private JSONObject last(String table) throws Exception {
        JSONArray rows = table(table);
        return rows.getJSONObject(rows.length() - 1);
    }

    /** The text of the latest CustomToast (error or success). */
    private String customToast() {
        // CustomToast inflates either an error view or a success view, so the text is read from
        // toast_error when it exists and from toast_success otherwise.
        android.view.View v = ShadowToast.getLatestToast().getView();
        TextView t = v.findViewById(R.id.toast_error);
        return (t != null ? t : (TextView) v.findViewById(R.id.toast_success)).getText().toString();
    }

    private String snackbar() {
        // This returns null while no snackbar is on screen, so until() conditions compare a
        // literal with equals and do not fail while the snackbar is still coming.
        TextView t = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /** Another phone's request to the backend (an account used elsewhere). */
    private void post(String path, String form) throws Exception {
        // Reading the response stream makes the request complete. The answer is closed without
        // being checked, since only its effect on the sessions table matters.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        c.getInputStream().close();
    }
}
