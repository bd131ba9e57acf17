/*
 * Drives the clinic queue and homecare flows through the app's real screens under Robolectric and
 * JUnit, using the activity, backend and tap-and-wait helpers from JobTest. Most tests build on
 * one chain of steps: home logs in, services opens the service grid, schedule opens one service's
 * day, and slotForm opens a slot's registration dialog. Checks read both what the screens show and
 * the rows the backend stores in its tables, and some tests change backend state between steps to
 * move a booking or homecare request between lists. The private helpers at the end search view
 * trees for grid labels, calendar marks, list rows and snackbars, because these live in adapters,
 * dialogs and calendar pages rather than at fixed ids.
 */
package id.ralterel.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.extensions.CalendarGridView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.naishadhparmar.zcustomcalendar.CustomCalendar;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import id.ralterel.eb.fragment.Akun_Fragment;
import id.ralterel.eb.fragment.Home_Fragment;
import id.ralterel.eb.fragment.InputAsuransi_Fragment;
import id.ralterel.eb.fragment.Jadwal_Fragment;
import id.ralterel.eb.fragment.Jadwal_Operasional_Fragment;
import id.ralterel.eb.fragment.Jadwal_Operasional_H_Fragment;
import id.ralterel.eb.fragment.Jadwal_Operasional_S_Fragment;
import id.ralterel.eb.fragment.LayananHomecare_Fragment;
import id.ralterel.eb.fragment.LayananHomecare_H_Fragment;
import id.ralterel.eb.fragment.LayananHomecare_S_Fragment;
import id.ralterel.eb.preferences.LoginPreferences;
import id.ralterel.eb.start.Host;

/** The clinic queue and homecare jobs Q1 to Q6 and H1 to H3, run from the launcher as a user runs them. */
public class QueueJobsTest extends JobTest {
    /**
     * Computed once when the class loads, so every test compares against the same day. The
     * schedule screen opens on this day, and bookings are expected to be stored for it.
     */
    private static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    @Test
    public void startBookingOpensTheServiceList() {
        services();
        // The grid helper returns labels in adapter order, so this also checks the order of the
        // services.
        assertTrue(until(() -> grid(R.id.gvLayanan).equals(List.of("Poli Umum", "Poli Anak", "Poli Gigi", "Poli Penyakit Dalam", "Poli Mata"))));
    }

    @Test
    public void patientWithoutHospitalRecordIsOfferedACall() {
        launchToLogin();
        click(R.id.googleSignIn);
        // Robolectric records the sign-in activity instead of launching it. The test takes its
        // intent and answers it with a result carrying the account extras.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-501")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "budi@example.com").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Budi"));
        waitFor(Home_Fragment.class);
        click(R.id.cardAntrian);
        assertTrue(until(() -> view(R.id.tvMessage) != null && text(R.id.tvMessage).startsWith("NIK belum diisi")));
        // The message appears while Home stays the current screen; the queue screen is not opened.
        assertTrue(Host.screen(activity) instanceof Home_Fragment);
        click(R.id.btnCall);
        // The dial is recorded as a started activity, so its action and number can be read without
        // leaving the test.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:119", dial.getDataString());
    }

    @Test
    public void serviceCalendarMarksTheLastServicesDaysAndOpensADay() {
        services();
        schedule("Poli Gigi");
        activity.onBackPressed();
        waitFor(Jadwal_Fragment.class);
        // Pages the applandeo calendar one month forward, so the expected marks are the Tuesdays,
        // Thursdays and Saturdays of the whole next month, starting at its first day.
        click(com.applandeo.materialcalendarview.R.id.forwardButton);
        LocalDate month = LocalDate.now().withDayOfMonth(1).plusMonths(1);
        List<LocalDate> marked = gigiDays(month);
        CalendarView cal = (CalendarView) view(R.id.cal_layanan);
        assertTrue(until(() -> events(cal, month).equals(marked)));
        // Taps the first marked day. For a month that starts on a Monday, that is the 2nd.
        tapDay(cal, marked.get(0));
        waitFor(Jadwal_Operasional_Fragment.class);
        assertTrue(until(() -> text(R.id.title_layanan).equals("Poli Gigi, " + longDate(marked.get(0)))));
        assertTrue(until(() -> grid(R.id.gvJadwalOperasional).equals(List.of("drg. Maya Putri"))));
    }

    @Test
    public void scheduleCalendarsNavigateMonthsAndShowADaysDoctors() {
        services();
        schedule("Poli Gigi");
        // The schedule screen opens on tomorrow without any tap, which is why the title already
        // carries tomorrow's long date.
        assertEquals("Poli Gigi, " + longDate(TOMORROW), text(R.id.title_layanan));
        CustomCalendar custom = (CustomCalendar) view(R.id.cal_layanan2);
        CalendarView cal = (CalendarView) view(R.id.cal_layanan);
        // Tomorrow, the selected day, shows in the "now" colour; its other schedule days are green.
        List<Integer> expected = gigiDays(TOMORROW).stream().filter(d -> !d.equals(TOMORROW)).map(LocalDate::getDayOfMonth).collect(Collectors.toList());
        assertTrue(until(() -> marked(custom).equals(expected)));
        assertTrue(cal.isShown() && custom.isShown());
        LocalDate next = TOMORROW.withDayOfMonth(1).plusMonths(1);
        clickDescribed(custom, "Next month");
        // Any month's first Tuesday, Thursday or Saturday falls on day 1, 2 or 3. A first mark
        // below 7 fits marks that start from the new month's beginning.
        assertTrue(until(() -> !marked(custom).isEmpty() && marked(custom).get(0) < 7));
        LocalDate day = gigiDays(next).get(0);
        // The page for next month is found among the applandeo calendar's child views even before
        // that calendar is paged, so its icons can be checked here.
        assertTrue(events(cal, next).contains(day));
        // Paging the other calendar to that month marks that month's days alone on both.
        click(com.applandeo.materialcalendarview.R.id.forwardButton);
        // Waits for the most recent dialog to stop showing before reading the marks once, without
        // polling.
        assertTrue(until(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // In this month no day is the selected one, so every schedule day from the 1st is expected
        // green.
        assertEquals(gigiDays(next).stream().map(LocalDate::getDayOfMonth).collect(Collectors.toList()), marked(custom));
        tapCustom(custom, day.getDayOfMonth());
        String title = "Poli Gigi, " + longDate(day);
        assertTrue(until(() -> text(R.id.title_layanan).equals(title)));
        assertTrue(until(() -> grid(R.id.gvJadwalOperasional).equals(List.of("drg. Maya Putri"))));
        // The time is read from a freshly built view of the first slot, in the slot list's own
        // spacing.
        assertEquals("08:00 - 11:00", slot(0).<TextView>findViewById(R.id.tvWaktuOperasional).getText().toString());
    }

    @Test
    public void bookGeneralSlotShowsRegistrationNumber() throws Exception {
        services();
        schedule("Poli Umum");
        // Opens the form of the first slot for tomorrow. It comes prefilled with the account's
        // participant and the slot's staff.
        Dialog form = slotForm(0);
        assertEquals("Andi Pratama", ((TextView) form.findViewById(R.id.tvParticipant)).getText().toString());
        assertEquals("dr. Ahmad Fauzi", ((TextView) form.findViewById(R.id.tvPetugas)).getText().toString());
        type(R.id.etKeluhan, "Demam tiga hari");
        click(R.id.btnDaftarLayanan);
        assertTrue(until(() -> view(R.id.tvRegistrationNumber) != null));
        JSONObject booking = table("pendaftaran").getJSONObject(0);
        assertEquals(booking.getString("nomor_pendaftaran"), text(R.id.tvRegistrationNumber));
        // The result screen shows the booking's time range without spaces, unlike the slot grid.
        assertEquals("08:00-12:00", text(R.id.tvWaktuOperasional));
        assertEquals(TOMORROW.toString(), booking.getString("tanggal_periksa"));
        // A booking made with the general option is stored with id_penjamin "U"; the BPJS test
        // below expects "B".
        assertEquals("U", booking.getString("id_penjamin"));
        assertEquals("Demam tiga hari", booking.getString("keluhan"));
        assertEquals("3273010101900001", booking.getString("nik"));
    }

    @Test
    public void bookBpjsSlotTakesTheReferral() throws Exception {
        home();
        // Saves a BPJS card through the upload endpoint before the flow, so choosing BPJS finds a
        // card and a referral.
        addCard("0001234567890");
        services();
        schedule("Poli Umum");
        Dialog form = slotForm(0);
        click(R.id.rbBPJS);
        assertTrue(until(() -> form.findViewById(R.id.layNomorRujukan).isShown()));
        String rujukan = ((TextView) form.findViewById(R.id.etNomorSuratRujukan)).getText().toString();
        // Only the start of the prefilled referral number is fixed. The full value is compared
        // with what the backend stored.
        assertTrue(rujukan.startsWith("0301P567890"));
        ((TextView) form.findViewById(R.id.etKeluhan)).setText("Kontrol gula darah");
        form.findViewById(R.id.btnDaftarLayanan).performClick();
        assertTrue(until(() -> view(R.id.tvRegistrationNumber) != null));
        JSONObject booking = table("pendaftaran").getJSONObject(0);
        assertEquals("B", booking.getString("id_penjamin"));
        assertEquals(rujukan, booking.getString("no_rujukan"));
        assertEquals("0001234567890", booking.getString("no_bpjs"));

        // The next form opens as general again.
        click(R.id.btnOk);
        // Moves the first booking to status 5 before the second form opens.
        backend.setBookingStatus(booking.getString("id"), "5");
        slotForm(0);
        type(R.id.etKeluhan, "Batuk");
        click(R.id.btnDaftarLayanan);
        assertTrue(until(() -> view(R.id.tvRegistrationNumber) != null));
        // The second booking is row 1 of the table, so rows are read here in the order they were
        // created.
        assertEquals("U", table("pendaftaran").getJSONObject(1).getString("id_penjamin"));
    }

    @Test
    public void registrationChecksStopTheBooking() throws Exception {
        services();
        schedule("Poli Umum");
        Dialog form = slotForm(0);
        click(R.id.btnDaftarLayanan);
        // The snackbar is looked up in the form dialog's own window, not the activity's.
        assertTrue(until(() -> "Keluhan tidak boleh kosong".equals(snackbar(form))));
        click(R.id.rbBPJS);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // With no saved card, choosing BPJS raises this alert and puts the radio back on the
        // general option.
        assertEquals("Data BPJS belum ada, silahkan input data BPJS anda terlebih dahulu", shadowOf(alert).getMessage().toString());
        assertTrue(((RadioButton) form.findViewById(R.id.rbUmum)).isChecked());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissing with the negative button leaves the backend without any booking.
        assertEquals(0, table("pendaftaran").length());
    }

    @Test
    public void bpjsCardWithoutReferralFallsBackToGeneral() throws Exception {
        home();
        // A card number for which the referral lookup finds nothing.
        addCard("12345");
        services();
        schedule("Poli Umum");
        Dialog form = slotForm(0);
        click(R.id.rbBPJS);
        // The progress dialog is an AlertDialog too: wait for the message's.
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        assertEquals("Data rujukan untuk kartu 12345 tidak ditemukan",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(((RadioButton) form.findViewById(R.id.rbUmum)).isChecked());
        // The referral section stays hidden when the form falls back to the general option.
        assertFalse(form.findViewById(R.id.layNomorRujukan).isShown());
    }

    @Test
    public void daysBeforeTomorrowAndDaysWithoutDoctorsOpenNoBooking() throws Exception {
        services();
        schedule("Poli Mata");
        // A closed service shows a toast and leaves the slot grid empty.
        assertTrue(until(() -> "Layanan sedang tutup".equals(toast())));
        assertTrue(grid(R.id.gvJadwalOperasional).isEmpty());
        activity.onBackPressed();
        schedule("Poli Umum");
        CustomCalendar custom = (CustomCalendar) view(R.id.cal_layanan2);
        // The other calendar pages back first: on a month's last day this calendar's own button
        // would land on today's month, which loads from tomorrow and so shows tomorrow's month again.
        click(com.applandeo.materialcalendarview.R.id.previousButton);
        // More than 27 green days needs at least 28 marked days, so this waits for a previous
        // month whose days are nearly all schedule days, not a partly loaded page.
        assertTrue(until(() -> !ShadowDialog.getLatestDialog().isShowing() && marked(custom).size() > 27));
        clickDescribed(custom, "Previous month");
        // The custom calendar has now gone back twice from tomorrow's month. Its header is
        // expected in the default locale's month name and year.
        String before = new SimpleDateFormat("MMMM yyyy").format(Date.from(TOMORROW.minusMonths(2).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertTrue(until(() -> marked(custom).size() > 27 && !texts(custom, t -> t.getText().toString().equals(before)).isEmpty()));
        tapCustom(custom, 1);
        // Tapping a day of that past month is refused with a toast. The title below shows the
        // schedule did not move off tomorrow.
        assertEquals("Tidak Bisa Daftar, Pendaftaran Online hanya bisa dilakukan H-1 ", toast());
        assertEquals("Poli Umum, " + longDate(TOMORROW), text(R.id.title_layanan));
        activity.onBackPressed();
        waitFor(Jadwal_Fragment.class);
        CalendarView cal = (CalendarView) view(R.id.cal_layanan);
        click(com.applandeo.materialcalendarview.R.id.previousButton);
        // Reads the month the applandeo calendar now shows, which must be before the current
        // month.
        LocalDate past = local(cal.getCurrentPageDate().getTime());
        assertTrue(past.isBefore(LocalDate.now().withDayOfMonth(1)));
        assertTrue(until(() -> events(cal, past).contains(past)));
        tapDay(cal, past);
        // This calendar marks past days too. Tapping one gives a toast that starts with the date
        // in ISO form.
        assertTrue(toast().startsWith("Cannot Show BackDate " + past));
        // Today is open on this calendar; the backend then refuses the booking.
        while (local(cal.getCurrentPageDate().getTime()).isBefore(LocalDate.now().withDayOfMonth(1))) {
            click(com.applandeo.materialcalendarview.R.id.forwardButton);
        }
        assertTrue(until(() -> events(cal, LocalDate.now()).contains(LocalDate.now())));
        tapDay(cal, LocalDate.now());
        waitFor(Jadwal_Operasional_Fragment.class);
        slotForm(0);
        type(R.id.etKeluhan, "Batuk");
        click(R.id.btnDaftarLayanan);
        assertTrue(until(() -> "Pendaftaran online hanya bisa dilakukan paling lambat H-1".equals(toast())));
        // The refused booking leaves no row in the backend.
        assertEquals(0, table("pendaftaran").length());
    }

    @Test
    public void myScheduleShowsBookingsAndRefreshes() throws Exception {
        myBooking();
        String nomor = table("pendaftaran").getJSONObject(0).getString("nomor_pendaftaran");
        // Opens the ongoing schedule from the account screen after the booking made by myBooking.
        akun(R.id.rlSchedule, Jadwal_Operasional_S_Fragment.class);
        assertTrue(until(() -> view(R.id.layPendaftaranOngoing).isShown()));
        assertEquals(nomor, text(R.id.tvRegistrationNumber));
        assertEquals("( A-001 )", text(R.id.tvValue2));
        // Each row is the visible texts of one list item joined with "|", so a row contains its
        // registration number as one field.
        assertTrue(until(() -> rows().size() == 1 && rows().get(0).contains(nomor)));
        // A booking whose service the hospital has since taken off still shows, without its name.
        backend.removeService(table("pendaftaran").getJSONObject(0).getString("id_layanan_faskes"));
        // Removing the service and refreshing keeps the row, with "-" in the service field and in
        // the header's service value.
        pullToRefresh((SwipeRefreshLayout) view(R.id.pullToRefresh));
        assertTrue(until(() -> rows().size() == 1 && rows().get(0).contains("|Layanan|-|") && text(R.id.tvValue1).equals("-")));
        backend.setBookingStatus(table("pendaftaran").getJSONObject(0).getString("id"), "0");
        pullToRefresh((SwipeRefreshLayout) view(R.id.pullToRefresh));
        // Status "0" takes the booking off the ongoing list, and the refresh then reports that
        // nothing was found.
        assertTrue(until(() -> "Data Not Found".equals(toast())));
    }

    @Test
    public void bookingHistoryListsPastBookings() throws Exception {
        myBooking();
        backend.setBookingStatus(table("pendaftaran").getJSONObject(0).getString("id"), "5");
        akun(R.id.rlHistori, Jadwal_Operasional_H_Fragment.class);
        String nomor = table("pendaftaran").getJSONObject(0).getString("nomor_pendaftaran");
        // Status 5 moves the booking into the history list. The row's texts are checked in their
        // on-screen order.
        assertTrue(until(() -> rows().size() == 1 && rows().get(0).contains(nomor + "|Nomor Antrian|( A-001 )|Layanan|Poli Umum|")));
    }

    @Test
    public void scheduleBackFromTheInsuranceFormOpensOneForm() {
        services();
        schedule("Poli Umum");
        slotForm(0);
        click(R.id.rbBPJS);
        // The positive button of the no-card alert leads to the insurance form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(InputAsuransi_Fragment.class);
        activity.onBackPressed();
        waitFor(Jadwal_Operasional_Fragment.class);
        activity.onBackPressed();
        waitFor(Jadwal_Fragment.class);
        schedule("Poli Umum");
        slotForm(0);
        // distinct() counts a dialog that was recorded twice only once. Exactly one showing dialog
        // may hold the register button after going back through the insurance form and opening a
        // slot again.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().distinct().filter(d -> d.isShowing() && d.findViewById(R.id.btnDaftarLayanan) != null).count());
    }

    @Test
    public void homecareRequestFromAFacilitysServices() throws Exception {
        // With this site setting, the request is expected to be stored under id_layanan_faskes "5"
        // and not as a sub-service.
        backend.setSite("idTipeHomecare", "5");
        home();
        click(R.id.cardReqHomecare);
        waitFor(LayananHomecare_Fragment.class);
        AutoCompleteTextView faskes = (AutoCompleteTextView) view(R.id.actFaskesAsal);
        // Waits until the facility field's adapter holds its two facilities before choosing one.
        assertTrue(until(() -> faskes.getAdapter() != null && faskes.getAdapter().getCount() == 2));
        pick(faskes, "RSUD Ralterel");
        assertTrue(until(() -> grid(R.id.gvLayanan).equals(List.of("Perawatan Luka", "Fisioterapi"))));
        openService("Perawatan Luka");
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Perawatan Luka", ((TextView) form.findViewById(R.id.etLayananHomecare)).getText().toString());
        // The visit is set two days ahead, and the stored visit date must match it in ISO form.
        LocalDate visit = LocalDate.now().plusDays(2);
        pickDate(form, visit);
        ((TextView) form.findViewById(R.id.etKeluhan)).setText("Luka pasca operasi");
        // Location permission is granted and a fix is supplied before submitting; the next test
        // shows the form refuses to submit without the fix.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate();
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(until(() -> !form.isShowing()));
        // After the form closes, the success snackbar is in the activity's window.
        assertEquals("Pendaftaran homecare berhasil", snackbar(activity.getWindow().getDecorView()));
        JSONObject h = table("homecare").getJSONObject(0);
        assertEquals("5", h.getString("id_layanan_faskes"));
        assertEquals(visit.toString(), h.getString("tanggal_kunjungan"));
        assertEquals("Luka pasca operasi", h.getString("keluhan"));
        // The stored latitude comes from the fix supplied by locate().
        assertEquals("-6.9175", h.getString("lat"));
    }

    @Test
    public void homecareChecksVisitTimeComplaintAndLocation() throws Exception {
        home();
        // Reaches the homecare service list through the account schedule's add button, not from
        // Home.
        akun(R.id.rlScheduleHomecare, LayananHomecare_S_Fragment.class);
        click(R.id.ivAdd);
        waitFor(LayananHomecare_Fragment.class);
        openService("Fisioterapi");
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btnSubmit).performClick();
        // The checks run in a fixed order: visit time first, then complaint, then location. Each
        // press stops at the first missing value.
        assertTrue(until(() -> "Waktu Kunjungan tidak boleh kosong".equals(snackbar(form))));
        pickDate(form, TOMORROW);
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(until(() -> "Keluhan tidak boleh kosong".equals(snackbar(form))));
        ((TextView) form.findViewById(R.id.etKeluhan)).setText("Nyeri lutut");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(until(() -> "Lokasi Belum Ready!".equals(toast())));
        // Without a location fix the form stays open and nothing is stored.
        assertTrue(form.isShowing());
        assertEquals(0, table("homecare").length());
        // With a fix the next press sends the request, for the sub-service itself (site type 3).
        locate();
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(until(() -> !form.isShowing()));
        assertEquals("202", table("homecare").getJSONObject(0).getString("id_sub_layanan"));
    }

    @Test
    public void homecareScheduleListsTheRequest() throws Exception {
        // Calls another test as a plain method to create one homecare request first.
        homecareRequestFromAFacilitysServices();
        akun(R.id.rlScheduleHomecare, LayananHomecare_S_Fragment.class);
        assertTrue(until(() -> rows().size() == 1 && rows().get(0).contains("Perawatan Luka") && rows().get(0).contains("Dijadwalkan")));
    }

    @Test
    public void homecareHistoryListsTheFinishedRequest() throws Exception {
        homecareRequestFromAFacilitysServices();
        // Sets the request's statuses and the name of the staff member who served it, so the
        // history row can show both.
        backend.setHomecareStatus(table("homecare").getJSONObject(0).getString("id"), "5", "5", "dr. Ahmad Fauzi");
        akun(R.id.rlHistoriHomecare, LayananHomecare_H_Fragment.class);
        assertTrue(until(() -> rows().size() == 1 && rows().get(0).contains("Selesai Dilayani") && rows().get(0).contains("dr. Ahmad Fauzi")));
    }

    // ---------------------------------------------------------------- steps

    private void services() {
        // Logs in only when Home is not already showing, so the step also works from Home after an
        // earlier flow.
        if (!(activity != null && Host.screen(activity) instanceof Home_Fragment)) {
            home();
        }
        click(R.id.cardAntrian);
        waitFor(Jadwal_Fragment.class);
    }

    /** Logs in and waits for Home's sync (device/check) to have stored the account and site settings. */
    private void home() {
        login();
        // Polls the stored "ktp" value until it is non-empty.
        assertTrue(until(() -> !new LoginPreferences(activity).getString("ktp").isEmpty()));
    }

    /**
     * Books the first general slot for tomorrow with a complaint, then closes the result with OK.
     * This gives the schedule and history tests one booking.
     */
    private void myBooking() {
        services();
        schedule("Poli Umum");
        slotForm(0);
        type(R.id.etKeluhan, "Demam");
        click(R.id.btnDaftarLayanan);
        assertTrue(until(() -> view(R.id.tvRegistrationNumber) != null));
        click(R.id.btnOk);
    }

    /** Opens the account screen from the bottom navigation and one of its rows. */
    private void akun(int row, Class<? extends androidx.fragment.app.Fragment> screen) {
        // Presses back until Home or the account screen shows, waiting 300 ms after each press.
        while (!(Host.screen(activity) instanceof Home_Fragment) && !(Host.screen(activity) instanceof Akun_Fragment)) {
            activity.onBackPressed();
            Host.run(300);
        }
        // The navigation tap is skipped when the account screen is already showing.
        if (Host.screen(activity) instanceof Home_Fragment) {
            click(R.id.nav_akun);
            waitFor(Akun_Fragment.class);
        }
        click(row);
        waitFor(screen);
    }

    /** Taps the grid item with the label (services on the list screens). */
    private void openService(String label) {
        GridView g = (GridView) view(R.id.gvLayanan);
        assertTrue(until(() -> grid(R.id.gvLayanan).contains(label)));
        // The label's index in the grid is both the position and the id passed to the click.
        int i = grid(R.id.gvLayanan).indexOf(label);
        // Clicks a freshly built item view, which is enough for the grid's item click listener.
        g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
        Host.run(100);
    }

    private void schedule(String label) {
        openService(label);
        waitFor(Jadwal_Operasional_Fragment.class);
    }

    private List<String> grid(int id) {
        List<String> out = new ArrayList<>();
        View v = view(id);
        // Returns an empty list when the view is missing, is not a GridView or has no adapter, so
        // until() conditions can poll before the screen is built.
        GridView g = v instanceof GridView ? (GridView) v : null;
        for (int i = 0; g != null && g.getAdapter() != null && i < g.getAdapter().getCount(); i++) {
            View item = g.getAdapter().getView(i, null, g);
            // The service grids carry their label in R.id.value; the slot grid is read by its
            // staff name.
            TextView t = item.findViewById(id == R.id.gvLayanan ? R.id.value : R.id.tvPetugas);
            out.add(t.getText().toString());
        }
        return out;
    }

    private View slot(int i) {
        GridView g = (GridView) view(R.id.gvJadwalOperasional);
        // Builds a new view for slot i from the adapter instead of finding the on-screen child.
        // Clicks on it reach the listeners the adapter sets up.
        return g.getAdapter().getView(i, null, g);
    }

    /** Taps a time slot of the day's schedule and returns the registration form it opens. */
    private Dialog slotForm(int i) {
        assertTrue(until(() -> !grid(R.id.gvJadwalOperasional).isEmpty()));
        // Waits another 500 ms after the slots appear before tapping.
        Host.run(500);
        slot(i).findViewById(R.id.layJadwal).performClick();
        assertTrue(until(() -> view(R.id.btnDaftarLayanan) != null));
        // The form is taken as the latest shown dialog once its register button can be found.
        return ShadowDialog.getLatestDialog();
    }

    private List<String> rows() {
        RecyclerView rv = (RecyclerView) view(R.id.rvOperasionalLayanan);
        List<String> out = new ArrayList<>();
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            // Binds each position into a new holder of view type 0 and joins its visible texts. A
            // row showing "A" and "B" gives "A|B".
            RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(h, i);
            out.add(texts(h.itemView, t -> t.getVisibility() == View.VISIBLE).stream()
                    .map(t -> t.getText().toString()).collect(Collectors.joining("|")));
        }
        return out;
    }

    /** Days of the month that the stand-in calendar shows as schedule days (green). */
    private List<Integer> marked(CustomCalendar c) {
        List<Integer> out = new ArrayList<>();
        // Only backgrounds that are plain colour drawables in exactly the app's green count. The
        // selected day in its other colour is left out.
        int green = activity.getColor(R.color.green);
        for (TextView t : texts(c, t -> t.getId() == R.id.default_datetextview)) {
            if (t.getBackground() instanceof ColorDrawable && ((ColorDrawable) t.getBackground()).getColor() == green) {
                out.add(Integer.parseInt(t.getText().toString()));
            }
        }
        return out;
    }

    private void tapCustom(CustomCalendar c, int day) {
        // Clicks the first date cell whose text is the day number. It fails with an index error
        // when no cell shows that number.
        texts(c, t -> t.getId() == R.id.default_datetextview && t.getText().toString().equals(String.valueOf(day))).get(0).performClick();
        Host.run(100);
    }

    private void clickDescribed(ViewGroup root, String description) {
        // Searches depth-first and clicks a child whose content description matches.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (description.equals(v.getContentDescription())) {
                v.performClick();
                Host.run(100);
                return;
            }
            if (v instanceof ViewGroup) {
                clickDescribed((ViewGroup) v, description);
            }
        }
    }

    /**
     * Collects matching TextViews in pre-order, the view itself before its children.
     */
    private static List<TextView> texts(View v, Predicate<TextView> which) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView && which.test((TextView) v)) {
            out.add((TextView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i), which));
        }
        return out;
    }

    /** The applandeo calendar's page showing the month of the date. */
    private CalendarGridView page(View v, LocalDate month) {
        if (v instanceof CalendarGridView && ((CalendarGridView) v).getAdapter() != null
                && local((Date) ((CalendarGridView) v).getAdapter().getItem(15)).getMonth() == month.getMonth()) {
            return (CalendarGridView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CalendarGridView g = page(((ViewGroup) v).getChildAt(i), month);
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    /** The days of the month that the applandeo calendar shows with an event icon. */
    private List<LocalDate> events(CalendarView cal, LocalDate month) {
        List<LocalDate> out = new ArrayList<>();
        CalendarGridView g = page(cal, month);
        // Leading and trailing days from neighbouring months are dropped by the month check. A day
        // counts when its icon view has a drawable.
        for (int i = 0; g != null && i < g.getAdapter().getCount(); i++) {
            LocalDate d = local((Date) g.getAdapter().getItem(i));
            View day = g.getAdapter().getView(i, null, g);
            if (d.getMonth() == month.getMonth()
                    && ((android.widget.ImageView) day.findViewById(com.applandeo.materialcalendarview.R.id.dayIcon)).getDrawable() != null) {
                out.add(d);
            }
        }
        return out;
    }

    private void tapDay(CalendarView cal, LocalDate date) {
        // The tap happens only when the page contains the date. Otherwise the method returns
        // without clicking.
        CalendarGridView g = page(cal, date);
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            if (local((Date) g.getAdapter().getItem(i)).equals(date)) {
                g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
                Host.run(100);
                return;
            }
        }
    }

    /** The days from the date to the month's end on which Poli Gigi has its schedule (Tue, Thu, Sat). */
    private static List<LocalDate> gigiDays(LocalDate from) {
        List<LocalDate> out = new ArrayList<>();
        for (LocalDate d = from; d.getMonth() == from.getMonth(); d = d.plusDays(1)) {
            // ISO day-of-week values, where 2, 4 and 6 are Tuesday, Thursday and Saturday.
            // Starting from a Wednesday, the first day returned is the next day.
            if (List.of(2, 4, 6).contains(d.getDayOfWeek().getValue())) {
                out.add(d);
            }
        }
        return out;
    }

    private static LocalDate local(Date d) {
        // Converts in the system time zone, the same zone the reverse conversions in this class
        // use.
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static String longDate(LocalDate d) {
        // Formats with the default locale and a zero-padded day, as in the screen titles.
        return new SimpleDateFormat("dd MMMM yyyy").format(Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    private String snackbar(Dialog d) {
        return snackbar(d.getWindow().getDecorView());
    }

    private String snackbar(View root) {
        TextView t = root.findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives null when no snackbar text view is in the window, so string comparisons in until()
        // just stay false.
        return t == null ? null : t.getText().toString();
    }

    /** Opens the visit date picker of the homecare form and sets the date. */
    private void pickDate(Dialog form, LocalDate date) {
        form.findViewById(R.id.etWaktuKunjungan).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, hence the minus one.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        // The field must then show the chosen date in ISO form.
        assertEquals(date.toString(), ((TextView) form.findViewById(R.id.etWaktuKunjungan)).getText().toString());
    }

    /** Taps an entry of the drop-down list (the popup lists the field's adapter). */
    private void pick(AutoCompleteTextView field, String value) {
        field.performClick();
        // A throwaway ListView over the field's adapter gives the listener a parent and a position
        // for the value.
        android.widget.ListView list = new android.widget.ListView(activity);
        list.setAdapter(field.getAdapter());
        for (int i = 0; i < list.getCount(); i++) {
            if (value.equals(list.getItemAtPosition(i))) {
                // Passing false sets the text without filtering the drop-down, and the item
                // listener is then called directly.
                field.setText(value, false);
                field.getOnItemClickListener().onItemClick(list, null, i, i);
            }
        }
        Host.run(100);
    }

    /** The card the user saved earlier in the account's insurance list (A7). */
    private void addCard(String nomor) throws Exception {
        // The form body is built by hand, so the file value is URL-encoded to keep characters like
        // "+" and "=" intact.
        postAsUser("asuransi/upload", "id_dokumen=1&nomor=" + nomor + "&is_edit=0&file=" + URLEncoder.encode("iVBORw0KGgoAAAANSUhEUg==", "UTF-8"));
    }

    /** H2, H3: a refresh drops the rows that left the list on the server; the request's login token stays out of the log. */
    @Test
    public void homecareListsDropRowsThatLeftThemOnRefresh() throws Exception {
        homecareRequestFromAFacilitysServices();
        String token = new LoginPreferences(activity).getString("token");
        // Checks the log for any message that holds both the complaint and the login token.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("Luka pasca operasi") && l.msg.contains(token)));
        String id = table("homecare").getJSONObject(0).getString("id");
        akun(R.id.rlScheduleHomecare, LayananHomecare_S_Fragment.class);
        assertTrue(until(() -> rows().size() == 1));
        // To be rescheduled: off the schedule, into the history.
        backend.setHomecareStatus(id, "9", null, null);
        pullToRefresh((SwipeRefreshLayout) view(R.id.pullToRefresh));
        assertTrue(until(() -> rows().isEmpty()));
        akun(R.id.rlHistoriHomecare, LayananHomecare_H_Fragment.class);
        assertTrue(until(() -> rows().size() == 1 && rows().get(0).contains("Rescedule")));
        // Given its new time: back on the schedule.
        backend.setHomecareStatus(id, "1", null, null);
        pullToRefresh((SwipeRefreshLayout) view(R.id.pullToRefresh));
        assertTrue(until(() -> rows().isEmpty()));
    }

    /** H3: the user leaves the app while the history loads and the system reclaims the activity; the late answer finds no screen. */
    @Test
    public void homecareHistoryAnswerAfterTheScreenIsGone() {
        home();
        click(R.id.nav_akun);
        waitFor(Akun_Fragment.class);
        // While the test holds the backend's lock, the history request cannot be answered. The
        // activity is paused, stopped and destroyed through Robolectric's controller meanwhile.
        synchronized (backend) { // the server holds its answer
            click(R.id.rlHistoriHomecare);
            waitFor(LayananHomecare_H_Fragment.class);
            ((org.robolectric.android.controller.ActivityController<?>) org.robolectric.util.ReflectionHelpers.getField(shadowOf(activity), "controller")).pause().stop().destroy();
        }
        // Releases the answer and runs for one second. The test passes when nothing throws after
        // the screen is gone.
        Host.run(1000);
    }
}
