/*
 * Tests the main screens after login: news and article lists, in-app web pages, feature info
 * dialogs, emergency and service requests followed through pushes, history, appointment
 * confirmation and navigation. The view() override searches every showing dialog, newest first, so
 * buttons inside stacked dialogs are found before views behind them. Requests are made either
 * through the UI, by holding the emergency button, or by posting as the app would with post,
 * report and bookingDueToday. A backend call then moves a request on, and deliverPush must follow
 * before the UI can show the result. The tables are read back through row and table to check the
 * stored state.
 */
package id.ralterel.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import id.ralterel.eb.fragment.Akun_Fragment;
import id.ralterel.eb.fragment.History_Fragment;
import id.ralterel.eb.fragment.Home_Fragment;
import id.ralterel.eb.fragment.ListDataRecyclerview_Fragment;
import id.ralterel.eb.fragment.Webview_Fragment;
import id.ralterel.eb.preferences.DevicePreferences;
import id.ralterel.eb.service.MyFirebaseMessagingService;
import id.ralterel.eb.start.Host;

/** M9-M15: news, web pages, info dialogs, following a request, history, appointments, navigation. */
public class MainFollowTest extends JobTest {

    /**
     * The headline list must show two items. Clicking the second card opens Webview_Fragment with
     * that item's title and baseUrl plus "berita/4". The article list opened from lynArtikel opens
     * "berita/7" the same way.
     */
    @Test
    public void m9_newsListsOpenTheirDetail() throws Exception {
        login();
        RecyclerView tajuk = rows(R.id.rvTajukUtama);
        assertEquals(2, tajuk.getAdapter().getItemCount());
        assertEquals("Pertolongan pertama pada luka bakar", rowText(tajuk, 0, R.id.tvTitleBerita));
        assertEquals("Layanan Homecare", rowText(rows(R.id.rvLayanan), 0, R.id.tvTitleBerita));
        tajuk.getChildAt(1).findViewById(R.id.cardBerita).performClick();
        assertWeb("RSUD Ralterel buka layanan IGD 24 jam", backend.baseUrl() + "berita/4");
        back();
        waitFor(Home_Fragment.class);
        click(R.id.lynArtikel);
        waitFor(ListDataRecyclerview_Fragment.class);
        assertEquals("Artikel", text(R.id.tvTitle));
        RecyclerView artikel = rows(R.id.rvDataPenampung);
        assertEquals(2, artikel.getAdapter().getItemCount());
        assertEquals("Kenali tanda serangan jantung", rowText(artikel, 1, R.id.tvTitleBerita));
        artikel.getChildAt(1).findViewById(R.id.cardBerita).performClick();
        assertWeb("Kenali tanda serangan jantung", backend.baseUrl() + "berita/7");
    }

    /**
     * Waiting for the headline rows first makes sure Home has finished loading. Only then is it
     * meaningful that, with isAllowLayanan set to "0", the service list is gone and was never
     * given an adapter.
     */
    @Test
    public void m9_serviceListFollowsTheSiteFlag() throws Exception {
        backend.setSite("isAllowLayanan", "0");
        login();
        rows(R.id.rvTajukUtama);
        assertEquals(View.GONE, view(R.id.rvLayanan).getVisibility());
        assertTrue(((RecyclerView) view(R.id.rvLayanan)).getAdapter() == null);
    }

    /**
     * The portal, Covid and manual pages take their URLs from the backend's "halaman/" paths. The
     * PSC page comes from the urlPscNasional string resource with an empty title. Both ivBack and
     * the back key return to Home.
     */
    @Test
    public void m10_inAppWebPages() throws Exception {
        login();
        click(R.id.lynPortalWeb);
        assertWeb("Portal RSUD Ralterel", backend.baseUrl() + "halaman/portal");
        click(R.id.ivBack);
        waitFor(Home_Fragment.class);
        click(R.id.lynInfoCovid);
        assertWeb("Info Covid-19", backend.baseUrl() + "halaman/covid");
        back();
        waitFor(Home_Fragment.class);
        click(R.id.nav_psc);
        assertWeb("", activity.getString(R.string.urlPscNasional));
        back();
        waitFor(Home_Fragment.class);
        click(R.id.nav_akun);
        waitFor(Akun_Fragment.class);
        click(R.id.rlManual);
        assertWeb("Buku Panduan", backend.baseUrl() + "halaman/manual");
    }

    /**
     * Each pair holds an icon id and the string resource its dialog must show. Every dialog has
     * the title "Info Fitur" and must be closed by its positive button before the next icon is
     * tried.
     */
    @Test
    public void m11_featureInfoDialogs() {
        login();
        int[][] icons = {{R.id.icardReqAmbulan, R.string.icardReqAmbulan}, {R.id.icardReqHomecare, R.string.icardReqHomecare},
                {R.id.ilynPortalWebPusat, R.string.ilynPortalWebPusat}, {R.id.ilynInstagram, R.string.ilynInstagram},
                {R.id.ilynFacebook, R.string.ilynFacebook}, {R.id.ilynInfoKesehatan, R.string.ilynInfoKesehatan}};
        for (int[] icon : icons) {
            click(icon[0]);
            AlertDialog info = alert();
            assertTrue(info.isShowing());
            assertEquals("Info Fitur", shadowOf(info).getTitle().toString());
            assertEquals(activity.getString(icon[1]), shadowOf(info).getMessage().toString());
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run(100);
            assertFalse(info.isShowing());
        }
    }

    /**
     * The report's lat is "-6.9175", which comes from locate()'s default fix. The counting dialog
     * stays open until a push arrives. The call button dials 119, the telp_psc1 stored at login.
     */
    @Test
    public void m12_followAnEmergencyThroughItsPushes() throws Exception {
        login();
        JSONObject report = sendEmergency();
        assertEquals("-6.9175", report.getString("lat"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), report.getString("token_fcm"));
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing() && waiting.findViewById(R.id.pbcounter) != null);
        click(R.id.ibTeleponBantuan);
        assertEquals("tel:119", shadowOf(activity).getNextStartedActivity().getDataString());

        // Accepting the report produces a push that closes the waiting dialog and fills the detail
        // view with the report's ccn, time and the responder's name.
        backend.acceptReport(report.getString("id"), "Ns. Rina");
        deliverPush();
        assertFalse(waiting.isShowing());
        assertEquals(report.getString("ccn"), text(R.id.tvCCN));
        assertEquals("Ns. Rina", text(R.id.tvPerespon));
        assertEquals(report.getString("waktu"), text(R.id.tvWaktuKejadian));
        click(R.id.ivClose);

        // A monitor push opens the monitor page at baseUrl plus "monitor/" plus the report id, and
        // nav_monitor opens the same page afterwards.
        backend.monitorReport(report.getString("id"));
        deliverPush();
        String monitor = backend.baseUrl() + "monitor/" + report.getString("id");
        assertWeb("Monitor Ambulans", monitor);
        click(R.id.ivBack);
        waitFor(Home_Fragment.class);
        click(R.id.nav_monitor);
        assertWeb("Monitor Ambulans", monitor);
        back();

        // After the arrival push, an alert reports the arrival, nav_monitor falls back to
        // msg_monitor_ambulan_null, and the stored report status reads "3".
        backend.arriveReport(report.getString("id"));
        deliverPush();
        assertEquals("Ambulan anda sudah tiba dilokasi", alertMessage());
        click(R.id.nav_monitor);
        assertEquals(activity.getString(R.string.msg_monitor_ambulan_null), alertMessage());
        assertEquals("3", table("kejadian").getJSONObject(0).getString("status"));
    }

    /**
     * Requests made through report() need no UI. Each backend step is followed by deliverPush, and
     * the alert's text is built from the push, for example the reason "Petugas penuh" placed
     * inside the rejection sentence.
     */
    @Test
    public void m12_pushesForHomecareAndAmbulanceRequests() throws Exception {
        login();
        String homecare = report("id_kategori", "43", "alasan", "Luka di kaki", "id_rs", "1", "lat", "-6.9", "lng", "107.6");
        backend.rejectReport(homecare, "Petugas penuh");
        deliverPush();
        assertEquals("Penugasan ditolak karena Petugas penuh, mohon pilih kembali petugas yang lain.", alertMessage());
        homecare = report("id_kategori", "43", "alasan", "Luka di tangan", "id_rs", "1", "lat", "-6.9", "lng", "107.6");
        backend.arriveReport(homecare);
        deliverPush();
        assertEquals("Petugas anda sudah tiba di lokasi", alertMessage());
        backend.finishReport(homecare);
        deliverPush();
        assertEquals("Penugasan telah selesai", alertMessage());

        // With is_faskes "1" and id_rs "2", finishing the request names that hospital in the
        // alert.
        String ambulan = report("id_kategori", "723", "alasan", "Sesak napas", "id_jemput", "0", "id_rs", "2", "is_faskes", "1", "lat", "-6.9", "lng", "107.6");
        backend.finishReport(ambulan);
        deliverPush();
        assertEquals("Ambulan anda sudah tiba di RS Santo Yusuf", alertMessage());

        // Three reports already exist, so the emergency sent here is row index 3. Rejecting it
        // with an empty reason closes the waiting dialog and opens no new alert: the latest alert
        // is still the same instance.
        AlertDialog last = alert();
        Dialog waiting = sendEmergencyDialog();
        backend.rejectReport(table("kejadian").getJSONObject(3).getString("id"), "");
        deliverPush();
        assertFalse(waiting.isShowing());
        assertTrue(last == alert());
    }

    /**
     * Dismissing the waiting dialog and returning to Home shows it again, so Home rebuilds the
     * waiting state from the open request.
     */
    @Test
    public void m12_homeShowsTheRequestStateAgain() throws Exception {
        login();
        JSONObject report = sendEmergency();
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.nav_home);
        waitFor(Home_Fragment.class);
        assertTrue(until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.pbcounter) != null));
        ShadowDialog.getLatestDialog().dismiss();

        // After the monitor push, DevicePreferences holds the state "4". Confirming the ambulance
        // card's info dialog then reopens the monitor page instead of starting a new request.
        backend.monitorReport(report.getString("id"));
        deliverPush();
        String monitor = backend.baseUrl() + "monitor/" + report.getString("id");
        assertWeb("Monitor Ambulans", monitor);
        back();
        waitFor(Home_Fragment.class);
        assertTrue(until(() -> "4".equals(new DevicePreferences(activity).getDeviceState())));
        click(R.id.icardReqAmbulan);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        assertWeb("Monitor Ambulans", monitor);
    }

    /**
     * Before any report, History shows lynNoData. Its row later shows the coordinates of
     * locate()'s default fix as "-6.9175, 107.6191".
     */
    @Test
    public void m13_incidentHistoryWithPullToRefresh() throws Exception {
        login();
        click(R.id.nav_history);
        waitFor(History_Fragment.class);
        assertTrue(until(() -> view(R.id.lynNoData).getVisibility() == View.VISIBLE));
        assertEquals("Belum ada riwayat", text(R.id.tvNoData));
        back();
        waitFor(Home_Fragment.class);

        JSONObject report = sendEmergency();
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.nav_history);
        waitFor(History_Fragment.class);
        RecyclerView rv = rows(R.id.rvHistory);
        assertEquals(report.getString("ccn"), rowText(rv, 0, R.id.tvCCN));
        assertEquals("-6.9175, 107.6191", rowText(rv, 0, R.id.tvAlamat));
        assertTrue(rowText(rv, 0, R.id.tvStatus).contains("terkirim"));

        // After the request is accepted on the server, a pull to refresh runs the list's own
        // listener. The test waits for the spinner to stop and for the status to name the
        // responder.
        backend.acceptReport(report.getString("id"), "Ns. Rina");
        SwipeRefreshLayout history = (SwipeRefreshLayout) view(R.id.swpHistory);
        pullToRefresh(history);
        assertTrue(until(() -> !history.isRefreshing()));
        assertTrue(until(() -> rowText((RecyclerView) view(R.id.rvHistory), 0, R.id.tvStatus).contains("diterima oleh Ns. Rina")));
    }

    /**
     * Home finds the booking due today when it is opened again and asks for confirmation with the
     * booking's number and opening hours. Pressing yes shows the arrival time and stores status
     * "3".
     */
    @Test
    public void m14_acceptTodaysAppointment() throws Exception {
        login();
        String id = bookingDueToday();
        JSONObject booking = row("pendaftaran", id);
        click(R.id.nav_home);
        assertTrue(until(() -> view(R.id.tvConfrim) != null && view(R.id.tvConfrim).isShown()));
        assertTrue(text(R.id.tvConfrim).contains("nomor pendaftaran " + booking.getString("nomor_pendaftaran")));
        assertTrue(text(R.id.tvConfrim).contains("mulai 08:00 s/d 12:00"));
        click(R.id.btnYes);
        assertTrue(until(() -> view(R.id.tvMessage) != null && view(R.id.tvMessage).isShown()));
        assertEquals("Mohon sudah sampai di lokasi pada jam 08:00", text(R.id.tvMessage));
        assertEquals("3", row("pendaftaran", id).getString("status_pendaftaran"));
    }

    /**
     * The first click on btnRescedule hits the Home card. The second reaches the button of the
     * same id inside the opened dialog, because view() searches showing dialogs first. Without a
     * date the dialog refuses with the back-date message.
     */
    @Test
    public void m14_rescheduleAndCancelNeedDateAndReason() throws Exception {
        login();
        String id = bookingDueToday();
        click(R.id.nav_home);
        assertTrue(until(() -> view(R.id.btnRescedule) != null && view(R.id.btnRescedule).isShown()));
        click(R.id.btnRescedule);
        type(R.id.etAlasan, "Ada urusan keluarga");
        click(R.id.btnRescedule);
        assertTrue(shown("Cannot set tanggal periksa back date"));
        // The date picker's months start at zero, so one is taken off the month. The field then
        // reads tomorrow in ISO form.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        click(R.id.etTglPeriksa);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(tomorrow.toString(), text(R.id.etTglPeriksa));
        type(R.id.etAlasan, "");
        click(R.id.btnRescedule);
        assertTrue(shown("Alasan tidak boleh kosong"));
        // The empty reason is refused before any request is sent, so the booking keeps status
        // "10".
        assertEquals("10", row("pendaftaran", id).getString("status_pendaftaran"));
        type(R.id.etAlasan, "Ada urusan keluarga");
        click(R.id.btnRescedule);
        // A valid reschedule sets the old booking to "9" and links it to a new booking whose id is
        // in id_pendaftaran_baru, dated tomorrow and carrying the reason.
        assertTrue(until(() -> "9".equals(row("pendaftaran", id).optString("status_pendaftaran"))));
        JSONObject moved = row("pendaftaran", row("pendaftaran", id).getString("id_pendaftaran_baru"));
        assertEquals(tomorrow.toString(), moved.getString("tanggal_periksa"));
        assertEquals("Ada urusan keluarga", row("pendaftaran", id).getString("alasan"));

        // The new booking is moved to today so that Home offers it. btnDismis closes the cancel
        // dialog without any change, and the card offers cancel again.
        String next = moved.getString("id");
        backend.bookingDueToday(next);
        click(R.id.nav_home);
        assertTrue(until(() -> view(R.id.btnCancel) != null && view(R.id.btnCancel).isShown()));
        click(R.id.btnCancel);
        click(R.id.btnDismis);
        assertTrue(until(() -> view(R.id.btnCancel) != null && view(R.id.btnCancel).isShown()));
        click(R.id.btnCancel);
        click(R.id.btnSubmit);
        assertTrue(shown("Alasan tidak boleh kosong"));
        type(R.id.etAlasan, "Sudah sembuh");
        click(R.id.btnSubmit);
        // Only with a reason does the cancel go through, setting status "0" and storing the
        // reason.
        assertTrue(until(() -> "0".equals(row("pendaftaran", next).optString("status_pendaftaran"))));
        assertEquals("Sudah sembuh", row("pendaftaran", next).getString("alasan"));
    }

    /**
     * locate() runs before login, so a fix exists. Home holds exactly one location listener,
     * History holds none, and a list page hides the bottom navigation until back is pressed.
     */
    @Test
    public void m15_bottomNavigationBackAndExit() {
        locate();
        login();
        assertTrue(until(() -> locationListeners() == 1));
        click(R.id.nav_history);
        waitFor(History_Fragment.class);
        assertEquals(0, locationListeners());
        back();
        waitFor(Home_Fragment.class);
        click(R.id.nav_akun);
        waitFor(Akun_Fragment.class);
        back();
        waitFor(Home_Fragment.class);
        click(R.id.tvTajukAll);
        waitFor(ListDataRecyclerview_Fragment.class);
        assertEquals(View.GONE, view(R.id.bnvBottom).getVisibility());
        back();
        waitFor(Home_Fragment.class);
        assertEquals(View.VISIBLE, view(R.id.bnvBottom).getVisibility());
        // Each Home view subscribes to location updates and ends that subscription when it goes.
        assertTrue(until(() -> locationListeners() == 1));
        // With no open request, nav_monitor shows msg_monitor_ambulan_null. After that alert is
        // closed, the first back shows msg_keluar. After 3100 ms, outside the 3 s window, the next
        // back starts over, and the press right after it finishes the activity.
        click(R.id.nav_monitor);
        assertEquals(activity.getString(R.string.msg_monitor_ambulan_null), alertMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back();
        assertEquals(activity.getString(R.string.msg_keluar), toast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The view in the latest showing dialog that holds it, else in the activity. */
    @Override
    protected View view(int id) {
        // Dialogs that are no longer showing are skipped, so a dismissed dialog's views are never
        // returned. The activity is searched last.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (v != null) {
                return v;
            }
        }
        return activity.findViewById(id);
    }

    private int locationListeners() {
        // This counts the listeners the app has registered with the shadow LocationManager, which
        // tells whether a screen subscribed to location updates or ended its subscription.
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
    }

    private void back() {
        // Host.run gives the fragment transaction and any requests it starts time to finish.
        activity.onBackPressed();
        Host.run(200);
    }

    private RecyclerView rows(int id) {
        // The lists fill only after network answers, so the looper is turned until the view is a
        // RecyclerView with laid-out children.
        assertTrue("rows of " + id, until(() -> view(id) instanceof RecyclerView && ((RecyclerView) view(id)).getChildCount() > 0));
        return (RecyclerView) view(id);
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        // getChildAt uses laid-out child order, which matches the adapter position only while the
        // list is at its top.
        return ((TextView) rv.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void assertWeb(String title, String url) {
        // Waiting for Webview_Fragment also follows any activity the click starts. The URL is the
        // last one loaded into the WebView, read through its shadow.
        Webview_Fragment page = waitFor(Webview_Fragment.class);
        assertEquals(title, ((TextView) page.requireView().findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.requireView().findViewById(R.id.wvContainer)).getLastLoadedUrl());
    }

    /** The message of the latest alert, which must be showing. */
    private String alertMessage() {
        AlertDialog alert = alert();
        // Null or a closed alert fails here, before the message is read.
        assertTrue(alert != null && alert.isShowing());
        return shadowOf(alert).getMessage().toString();
    }

    /** The latest alert shown, leaving out progress dialogs. */
    private static AlertDialog alert() {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly. The newest
        // alert is returned even if it has been closed, which lets tests compare alerts by
        // identity. The result is null when no alert was ever shown.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** Whether a showing dialog (or the activity) displays the text. */
    private boolean shown(String text) {
        // Texts are gathered from every showing dialog and then from the activity's window. The
        // search string is wrapped in brackets, so it is matched against a whole collected entry
        // rather than part of one.
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                Host.texts(d.getWindow().getDecorView(), out);
            }
        }
        Host.texts(activity.getWindow().getDecorView(), out);
        return out.toString().contains("[" + text + "]");
    }

    /** Holds the emergency button for 3 s at a GPS fix and returns the report the backend holds. */
    private JSONObject sendEmergency() throws Exception {
        // The report returned is the newest row of kejadian, the one that sendEmergencyDialog
        // checked was just added.
        sendEmergencyDialog();
        JSONArray reports = table("kejadian");
        return reports.getJSONObject(reports.length() - 1);
    }

    private Dialog sendEmergencyDialog() throws Exception {
        // The fix must exist before the press. The touch stays down until the counting dialog
        // shows, and only then is the button released. Exactly one report row must be added.
        locate();
        int before = table("kejadian").length();
        View button = view(R.id.ibEmergency);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.pbcounter) != null;
        }));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(before + 1, table("kejadian").length());
        return ShadowDialog.getLatestDialog();
    }

    /** Hands the push the backend last recorded for this device to the app's messaging service. */
    private void deliverPush() throws Exception {
        // The newest push row must be addressed to this device's token. Its data values are copied
        // into a string map to build the RemoteMessage, which is handed to a service built by
        // Robolectric. Host.run(300) then lets the work the service posts reach the UI.
        JSONArray pushes = table("pushes");
        JSONObject push = pushes.getJSONObject(pushes.length() - 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), push.getString("token_fcm"));
        JSONObject data = push.getJSONObject("data");
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, data.getString(key));
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(map));
        Host.run(300);
    }

    /** Posts to the backend as the app does, with this device's id, push token and session. */
    private JSONObject post(String path, String... fields) throws Exception {
        // device_id and token_fcm go first, unencoded. fields must come in name, value pairs, and
        // only the values are URL-encoded before postAsUser adds the session token.
        StringBuilder body = new StringBuilder("device_id=" + new DevicePreferences(activity).getDeviceID()
                + "&token_fcm=" + FirebaseInstanceId.getInstance().getToken());
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return postAsUser(path, body.toString());
    }

    /** An incident report as laporan_kejadian/create receives it; returns its id. */
    private String report(String... fields) throws Exception {
        // The answer's request field must be "0". The id is then taken from the newest kejadian
        // row, not from the answer.
        assertEquals("0", post("laporan_kejadian/create", fields).getString("request"));
        JSONArray reports = table("kejadian");
        return reports.getJSONObject(reports.length() - 1).getString("id");
    }

    /** A booking for tomorrow as pendaftaran-layanan/create receives it, then moved to today. */
    private String bookingDueToday() throws Exception {
        // The booking is created for tomorrow, the date the create call receives, and
        // bookingDueToday then moves it to today so that Home offers it.
        String id = post("antrian_v1/pendaftaran-layanan/create", "id_operasional_layanan", "1", "id_layanan_faskes", "1",
                "tanggal_periksa", LocalDate.now().plusDays(1).toString(), "nik", "3273010101900001", "keluhan", "Demam",
                "jenis_kelamin", "1", "tanggal_lahir", "1990-01-01", "id_penjamin", "U").getString("id");
        backend.bookingDueToday(id);
        return id;
    }

    private JSONObject row(String table, String id) {
        // A missing id gives an empty JSONObject, so optString yields "" inside until()
        // conditions. Checked exceptions are wrapped so the method can be called from a
        // BooleanSupplier.
        try {
            JSONArray rows = table(table);
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getString("id").equals(id)) {
                    return rows.getJSONObject(i);
                }
            }
            return new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
