/*
 * Robolectric tests that drive the Home screen through its views and check what reaches the
 * backend fake, whose stored rows are read back with table. Each test starts with home(), which
 * moves the clock forward, logs in and waits for the first sync. Values changed with
 * backend.setSite only show after tapping nav_home makes Home sync again. find searches the
 * topmost showing dialog before the activity, so tap, enter, text, count and row act on an open
 * sheet first. report waits for rows in the kejadian table, and intents, toasts and alerts are
 * read from Robolectric shadows.
 */
package id.ralterel.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import id.ralterel.eb.preferences.LoginPreferences;
import id.ralterel.eb.preferences.SitePreferences;
import id.ralterel.eb.start.Host;

/** Home's requests (M1-M8): sync, emergency button, service sheets, calls and social media. */
public class HomeRequestsTest extends JobTest {

    @Test
    public void homeSyncShowsSiteHeadlinesAndServicesAndRefreshesOnOpen() throws Exception {
        home();
        // The first sync fills the site title, two headline rows and two service rows. The
        // condition is polled rather than checked once because these arrive after login.
        assertTrue(until(() -> text(R.id.tvKeterangan).equals("Emergency Button RSUD Ralterel")
                && count(R.id.rvTajukUtama) == 2 && count(R.id.rvLayanan) == 2));
        assertEquals("Portal RSUD Ralterel", text(R.id.tvPortalText));
        assertTrue(Host.describe(activity).contains("RSUD Ralterel buka layanan IGD 24 jam"));
        // Login must also register the device with a non-empty push token in the devices table.
        assertFalse(table("devices").getJSONObject(0).optString("token_fcm").isEmpty());
        assertEquals(View.VISIBLE, find(R.id.cardReqHomecare).getVisibility());

        // Site settings changed on the backend take effect only after tapping nav_home. With
        // isHomecareEnabled set to "0", the homecare card goes from VISIBLE to GONE.
        backend.setSite("site_title", "PSC 119 Kota");
        backend.setSite("isHomecareEnabled", "0");
        tap(R.id.nav_home);
        assertTrue(until(() -> text(R.id.tvKeterangan).equals("PSC 119 Kota")));
        assertEquals(View.GONE, find(R.id.cardReqHomecare).getVisibility());
    }

    @Test
    public void emergencyHoldSendsTheChosenCategoryAndPosition() throws Exception {
        // The fix is set before Home opens, so the report must carry exactly these coordinates as
        // strings, with acc "-1".
        locate(-6.9175, 107.6191);
        home();
        tap(R.id.ibKepolisian);
        assertTrue(text(R.id.titleBtmSheet).endsWith("POLISI"));
        assertEquals(1, count(R.id.rvTelepon));
        // A category with one number lists one row, and clicking it dials that number directly
        // through a tel: intent.
        row(R.id.rvTelepon, 0).findViewById(R.id.rlCallPhone).performClick();
        assertEquals("tel:110", started().getDataString());
        tap(R.id.ivClose);

        tap(R.id.ibDamkar);
        // Choosing a category shows ibKategoriKejadian, and the three-second hold then sends that
        // category's id.
        assertEquals(View.VISIBLE, find(R.id.ibKategoriKejadian).getVisibility());
        hold(R.id.ibEmergency, 3000);
        JSONObject k = report();
        assertEquals("84", k.getString("id_kategori"));
        assertEquals("-6.9175", k.getString("lat"));
        assertEquals("107.6191", k.getString("lng"));
        assertEquals("-1", k.getString("acc"));
        assertTrue(until(() -> find(R.id.tvWaktuRequest) != null));
        tap(R.id.ivClose);
        // The report is closed on the backend because a pending report makes later holds end in a
        // refusal alert, as the permission test shows.
        backend.finishReport(k.getString("id"));

        // A service sheet that failed its checks leaves no category behind, and the phone has moved.
        tap(R.id.cardReqAmbulan);
        // The complaint check fails first, so the sheet never sends anything.
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_keluhantidakkosong), warning());
        tap(R.id.ivClose);
        locate(-6.9301, 107.6052);
        hold(R.id.ibEmergency, 3000);
        // Index 1 is the second row. The category falls back to "0" and the position follows the
        // latest locate call, not the one used at startup.
        JSONObject second = report(1);
        assertEquals("0", second.getString("id_kategori"));
        assertEquals("-6.9301", second.getString("lat"));
        assertEquals("107.6052", second.getString("lng"));
    }

    @Test
    public void emergencyNeedsPermissionFixAndFullHoldAndIsRefusedWhilePending() throws Exception {
        home();
        // With no location permission, the hold asks for it with request code 10 instead of
        // sending.
        hold(R.id.ibEmergency, 3000);
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once permission is granted but no fix exists yet, the hold shows this toast, and the
        // table stays empty.
        hold(R.id.ibEmergency, 3000);
        assertTrue(until(() -> "Lokasi Belum Ready .!".equals(toast())));

        locate();
        // A 2000 ms hold, with 1500 ms more to run afterwards, still sends nothing, so the hold
        // counts only while the button is pressed.
        hold(R.id.ibEmergency, 2000);
        Host.run(1500);
        assertEquals(0, table("kejadian").length());
        // A scroll that takes the touch over ends the hold as a release does.
        View big = find(R.id.ibEmergency);
        // ACTION_CANCEL at 500 ms, then 3500 ms of looper time: the pending hold must not fire
        // after the cancel.
        big.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        big.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Host.run(500);
        assertEquals(0, table("kejadian").length());

        // After tapping BPBD and then Kesehatan, the category button is GONE, and the report below
        // carries category "0".
        tap(R.id.ibBPBD);
        tap(R.id.ibKesehatan);
        assertEquals(View.GONE, find(R.id.ibKategoriKejadian).getVisibility());
        ((AppBarLayout) find(R.id.appbar)).setExpanded(false, false);
        Host.run(300);
        assertEquals(View.VISIBLE, find(R.id.lynTopShow).getVisibility());
        hold(R.id.ibEbCompact, 3000);
        assertEquals("0", report().getString("id_kategori"));
        assertTrue(until(() -> find(R.id.tvWaktuRequest) != null));
        tap(R.id.ivClose);

        ((AppBarLayout) find(R.id.appbar)).setExpanded(true, false);
        // The report from ibEbCompact is still pending, so this hold ends in the refusal alert and
        // the table still has one row.
        tap(R.id.ibDamkar);
        hold(R.id.ibEmergency, 3000);
        assertTrue(alert(activity.getString(R.string.msg_tidakbisapencet)).contains("masih diproses"));
        assertEquals(1, table("kejadian").length());
    }

    @Test
    public void ambulanceRequestSendsPickupAddressAndDestinationFaskes() throws Exception {
        home();
        locate();
        tap(R.id.cardReqAmbulan);
        // The pickup field opens its own dialog, which also has a btnMeminta. find picks the
        // topmost showing dialog, so this btnMeminta tap confirms the address dialog, not the
        // sheet.
        tap(R.id.actLokasiPenjemputan);
        tap(R.id.rbLokasiLain);
        enter(R.id.teAlamatLengkap, "Jl. Dago No. 5");
        tap(R.id.btnMeminta);
        assertEquals("Jl. Dago No. 5", text(R.id.actLokasiPenjemputan));
        tap(R.id.actLokasiTujuan);
        tap(R.id.rbFaskes);
        enter(R.id.actFaskesTujuan, "RS Santo Yusuf");
        tap(R.id.btnMeminta);
        enter(R.id.teKeluhan, "Sesak napas");
        tap(R.id.btnMeminta);
        JSONObject k = report();
        assertEquals("723", k.getString("id_kategori"));
        assertEquals("Sesak napas", k.getString("alasan"));
        // In these tests rbLokasiLain gives id_jemput "2" with the typed alamat_jemput, and
        // rbRumah gives "1".
        assertEquals("2", k.getString("id_jemput"));
        assertEquals("Jl. Dago No. 5", k.getString("alamat_jemput"));
        assertEquals("1", k.getString("is_faskes"));
        // Choosing a faskes sets is_faskes to "1", and id_rs is the backend id of RS Santo Yusuf.
        assertEquals("2", k.getString("id_rs"));
        // A successful send closes the sheet, so its fields are no longer found.
        assertTrue(until(() -> find(R.id.actLokasiTujuan) == null));
    }

    @Test
    public void ambulanceSheetChecksItsFieldsAndSendsATypedDestination() throws Exception {
        home();
        locate();
        tap(R.id.cardReqAmbulan);
        // The checks run in a fixed order: complaint, pickup, typed address for another location,
        // destination, then faskes. Each tap shows only the first failing warning.
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_keluhantidakkosong), warning());
        enter(R.id.teKeluhan, "Pingsan");
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_pilihlokasipenjemputan), warning());
        tap(R.id.actLokasiPenjemputan);
        tap(R.id.rbLokasiLain);
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_inputalamatdahulu), warning());
        // Switching back to rbRumah clears the address requirement, and this btnMeminta closes the
        // pickup dialog with "Rumah" as the field text.
        tap(R.id.rbRumah);
        tap(R.id.btnMeminta);
        assertEquals("Rumah", text(R.id.actLokasiPenjemputan));
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_pilihlokasitujuan), warning());
        tap(R.id.actLokasiTujuan);
        tap(R.id.rbFaskes);
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_pilihfaskesdahulu), warning());
        enter(R.id.actFaskesTujuan, "RS Tidak Ada");
        // The first tap accepts the typed name in the destination dialog. The second submits the
        // sheet, which refuses a name matching no faskes with a toast.
        tap(R.id.btnMeminta);
        tap(R.id.btnMeminta);
        assertTrue(until(() -> "Faskes tujuan wajib dipilih".equals(toast())));
        tap(R.id.actLokasiTujuan);
        tap(R.id.rbLokasiLain);
        enter(R.id.teAlamatLengkap, "Jl. Riau No. 9");
        // This tap only closes the destination dialog, so nothing is sent until the next tap
        // submits the sheet.
        tap(R.id.btnMeminta);
        assertEquals(0, table("kejadian").length());
        tap(R.id.btnMeminta);
        JSONObject k = report();
        assertEquals("1", k.getString("id_jemput"));
        assertEquals("0", k.getString("is_faskes"));
        // A typed destination goes out as tujuan with is_faskes "0".
        assertEquals("Jl. Riau No. 9", k.getString("tujuan"));
    }

    @Test
    public void homecareRequestSendsFaskesStaffAndHomeAddress() throws Exception {
        home();
        // The address is saved before the sheet opens, so the sheet shows it and the report takes
        // its lat -6.9021 with acc "0", not the located position.
        addAddress();
        locate();
        tap(R.id.cardReqHomecare);
        assertEquals("Akan dikirim ke alamat : Jl. Melati No. 3", text(R.id.tvAlamatHomecare));
        pick(R.id.actFaskesAsal, "RSUD Ralterel");
        // Staff entries only appear once a faskes is picked. The chosen staff goes out as id_sift
        // "4", and their name is stored in the homecare table.
        pick(R.id.actFaskesPetugas, "dr. Andi (Jaga)");
        enter(R.id.teKeluhan, "Ganti perban");
        tap(R.id.btnMeminta);
        JSONObject k = report();
        assertEquals("43", k.getString("id_kategori"));
        assertEquals("1", k.getString("id_rs"));
        assertEquals("4", k.getString("id_sift"));
        assertEquals("-6.9021", k.getString("lat"));
        assertEquals("0", k.getString("acc"));
        assertEquals("dr. Andi (Jaga)", table("homecare").getJSONObject(0).getString("dokter"));
    }

    @Test
    public void homecareSheetNeedsAddressComplaintFaskesAndStaffOnDuty() throws Exception {
        home();
        locate();
        tap(R.id.cardReqHomecare);
        enter(R.id.teKeluhan, "Demam");
        tap(R.id.btnMeminta);
        // With no saved address, the homecare sheet refuses even a filled complaint.
        assertEquals(activity.getString(R.string.msg_noalamat), warning());
        tap(R.id.ivClose);

        addAddress();
        tap(R.id.cardReqHomecare);
        // A staff name typed before any faskes (and so any staff list) is left as typed.
        find(R.id.actFaskesPetugas).requestFocus();
        enter(R.id.actFaskesPetugas, "dr. Andi");
        find(R.id.teKeluhan).requestFocus();
        assertEquals("dr. Andi", text(R.id.actFaskesPetugas));
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_keluhantidakkosong), warning());
        enter(R.id.teKeluhan, "Demam");
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_faskesnokosong), warning());
        pick(R.id.actFaskesAsal, "RS Santo Yusuf");
        // Picking a faskes with no staff on duty raises this alert. Its positive button empties
        // the faskes field, and nothing is sent.
        assertTrue(alert("Peringatan !").startsWith("Tidak ada petugas yang bertugas di RS Santo Yusuf"));
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", text(R.id.actFaskesAsal));
        tap(R.id.ivClose);
        assertEquals(0, table("kejadian").length());

        // Type 2 asks for the patient instead of a faskes.
        backend.setSite("idTipeHomecare", "2");
        tap(R.id.nav_home);
        assertTrue(until(() -> new SitePreferences(activity).getString("idTipeHomecare").equals("2")));
        tap(R.id.cardReqHomecare);
        assertEquals(View.GONE, find(R.id.lynfaskesjemput).getVisibility());
        pick(R.id.actPasien, "Andi Pratama");
        enter(R.id.teKeluhan, "Demam");
        tap(R.id.btnMeminta);
        assertEquals("Andi Pratama", report().getString("namaPasien"));
    }

    @Test
    public void covidReportTakesPickedDateAndTime() throws Exception {
        home();
        locate();
        tap(R.id.cardCovid);
        enter(R.id.teNamaTerlapor, "Budi");
        enter(R.id.teAlamatLengkap, "Jl. Mawar No. 2");
        enter(R.id.teKeluhan, "Demam dan batuk");
        tap(R.id.teWaktu);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so updateDate(2024, 5, 1) is 1 June 2024. Only
        // the prefix "2024-06-01 14:30:" is checked because the seconds are not chosen.
        date.updateDate(2024, 5, 1);
        press(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        press(time);
        assertTrue(text(R.id.teWaktu).startsWith("2024-06-01 14:30:"));
        tap(R.id.btnMeminta);
        JSONObject k = report();
        assertEquals("1068", k.getString("id_kategori"));
        // nama_pelapor is not typed on this sheet, while the person reported comes from
        // teNamaTerlapor.
        assertEquals("Andi Pratama", k.getString("nama_pelapor"));
        assertEquals("Budi", k.getString("nama_terlapor"));
        assertEquals("Jl. Mawar No. 2", k.getString("alamat"));
        assertEquals("Demam dan batuk", k.getString("keterangan"));
        assertTrue(k.getString("waktu_kejadian").startsWith("2024-06-01 14:30:"));
        // Without ticking cbUploadGambar, the report carries no foto key.
        assertFalse(k.has("foto"));
    }

    @Test
    public void covidReportChecksFieldsAndSendsAGalleryPhotoOnlyWhenPicked() throws Exception {
        home();
        locate();
        tap(R.id.cardCovid);
        int[] order = {R.id.teNamaTerlapor, R.id.teAlamatLengkap, R.id.teKeluhan, R.id.teWaktu};
        int[] messages = {R.string.msg_namanokosong, R.string.msg_alamatnokosong, R.string.msg_keterangannokosong, R.string.msg_waktunokosong};
        String[] values = {"Budi", "Jl. Mawar No. 2", "Demam", "2024-06-01 10:00:00"};
        // Each submit warns about the first empty field, in the order of the arrays, and then that
        // field is filled. The last pass fills teWaktu directly as text instead of through the
        // pickers.
        for (int i = 0; i < order.length; i++) {
            tap(R.id.btnMeminta);
            assertEquals(activity.getString(messages[i]), warning());
            enter(order[i], values[i]);
        }
        ((View) find(R.id.cbUploadGambar)).performClick();
        tap(R.id.btnMeminta);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // A cancelled gallery pick sends nothing, even after 500 ms more.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        Host.run(500);
        assertEquals(0, table("kejadian").length());

        File photo = File.createTempFile("foto", ".jpg");
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Gallery.path = photo.getPath();
        // The Gallery provider is registered under MediaStore.AUTHORITY, so any path lookup of a
        // picked media URI returns the temp JPEG.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        tap(R.id.btnMeminta);
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        String url = report().getString("foto");
        BufferedImage sent = ImageIO.read(new URL(url));
        // The 1600x1200 photo comes back 1200x900. Both sides are scaled by 0.75, so the 4:3 ratio
        // is kept.
        assertEquals(1200, sent.getWidth());
        assertEquals(900, sent.getHeight());

        // A gallery that gives no file path (a cloud photo): the image is read from the picked URI.
        backend.finishReport(report().getString("id"));
        tap(R.id.cardCovid);
        for (int i = 0; i < order.length; i++) {
            enter(order[i], values[i]);
        }
        enter(R.id.teNamaTerlapor, "Sari");
        ((View) find(R.id.cbUploadGambar)).performClick();
        tap(R.id.btnMeminta);
        // With path null, the cursor gives no file path. The image must come from the stream
        // registered for the cloud URI, and the check again finds a width of 1200.
        Gallery.path = null;
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri cloud = Uri.parse("content://media/external/images/media/8");
        shadowOf(activity.getContentResolver()).registerInputStream(cloud, new FileInputStream(photo));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(cloud));
        assertEquals(1200, ImageIO.read(new URL(report(1).getString("foto"))).getWidth());
    }

    @Test
    public void busRequestSendsPickedFaskesAndDate() throws Exception {
        home();
        tap(R.id.cardBusTayo);
        pick(R.id.actFaskesAsal, "RSUD Ralterel");
        pick(R.id.actFaskesTujuan, "RS Santo Yusuf");
        String day = pickTomorrow();
        enter(R.id.tieKeluhan, "Kontrol rutin");
        tap(R.id.btnMeminta);
        assertTrue(until(() -> "Permintaan bus dari RSUD Ralterel ke RS Santo Yusuf berhasil dikirim".equals(toast())));
        // faskes_asal and faskes_tujuan hold backend ids, and tgl_jemput must equal the unpadded
        // date text from pickTomorrow.
        JSONObject b = table("bus").getJSONObject(0);
        assertEquals("1", b.getString("faskes_asal"));
        assertEquals("2", b.getString("faskes_tujuan"));
        assertEquals(day, b.getString("tgl_jemput"));
        assertEquals("Kontrol rutin", b.getString("keluhan"));
        assertNull(find(R.id.tieKeluhan));
    }

    @Test
    public void busSheetChecksFieldsAndShowsTheRefusal() throws Exception {
        home();
        tap(R.id.cardBusTayo);
        // The bus sheet checks the complaint, the date, then faskes asal. With only the origin
        // picked, it shows msg_petugasnokosong.
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_keluhantidakkosong), warning());
        enter(R.id.tieKeluhan, "Kontrol");
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_waktunokosong), warning());
        pickTomorrow();
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_faskesnokosong), warning());
        pick(R.id.actFaskesAsal, "RSUD Ralterel");
        tap(R.id.btnMeminta);
        assertEquals(activity.getString(R.string.msg_petugasnokosong), warning());
        pick(R.id.actFaskesTujuan, "RSUD Ralterel");
        tap(R.id.btnMeminta);
        // Two equal faskes are refused with a toast and no bus row. The sheet still closes, so
        // tieKeluhan is not found.
        assertTrue(until(() -> "Faskes asal dan tujuan tidak boleh sama".equals(toast())));
        assertEquals(0, table("bus").length());
        assertNull(find(R.id.tieKeluhan));
    }

    @Test
    public void failedRequestsCloseTheirProgressAndSaySo() throws Exception {
        home();
        locate();
        // Each breakRoute makes that route answer 500. failedToConnect checks the failure after
        // the emergency send, the bus send, and loading the bus faskes list when the sheet opens.
        backend.breakRoute("laporan_kejadian/create", 500);
        hold(R.id.ibEmergency, 3000);
        failedToConnect();

        tap(R.id.cardBusTayo);
        pick(R.id.actFaskesAsal, "RSUD Ralterel");
        pick(R.id.actFaskesTujuan, "RS Santo Yusuf");
        pickTomorrow();
        enter(R.id.tieKeluhan, "Kontrol rutin");
        backend.breakRoute("bus-tayo/request", 500);
        tap(R.id.btnMeminta);
        failedToConnect();
        assertEquals(0, table("bus").length());
        tap(R.id.ivClose);

        backend.breakRoute("bus-tayo/faskes", 500);
        tap(R.id.cardBusTayo);
        failedToConnect();
    }

    @Test
    public void callAndWhatsappFromTheNumbersLists() throws Exception {
        home();
        tap(R.id.ibTeleponUtama);
        // With contacts present, both buttons open a two-row list, and row 1 dials 0227000119.
        assertEquals(2, count(R.id.rvTelepon));
        row(R.id.rvTelepon, 1).findViewById(R.id.rlCallPhone).performClick();
        assertEquals("tel:0227000119", started().getDataString());
        tap(R.id.ivClose);

        tap(R.id.ibWaUtama);
        assertEquals(2, count(R.id.rvTelepon));
        row(R.id.rvTelepon, 1).findViewById(R.id.rlCallPhone).performClick();
        // Without com.whatsapp installed, the row only shows a toast. After installWhatsapp, the
        // intent targets that package with the api.whatsapp.com link.
        assertEquals(activity.getString(R.string.msg_beluminstallwa), toast());
        installWhatsapp();
        row(R.id.rvTelepon, 0).findViewById(R.id.rlCallPhone).performClick();
        Intent wa = started();
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=6281200000119", wa.getDataString());
    }

    @Test
    public void singleNumbersAreCalledDirectlyAndMissingOnesAreReported() throws Exception {
        // With an empty contacts list, the phone and WhatsApp buttons act on the site's single
        // numbers directly, with no list.
        backend.setContacts(new JSONArray());
        home();
        tap(R.id.ibTeleponUtama);
        assertEquals("tel:0227000119", started().getDataString());
        tap(R.id.lynWhatsapp);
        assertEquals(activity.getString(R.string.msg_beluminstallwa), toast());
        installWhatsapp();
        tap(R.id.ibWaUtama);
        assertEquals("https://api.whatsapp.com/send?phone=6281200000119", started().getDataString());

        // Nulled site numbers are stored as the string "null" after the sync. Then each button
        // shows its missing-number toast and starts nothing.
        backend.setSite("telp_psc2", null);
        backend.setSite("whatsapp_no", null);
        tap(R.id.nav_home);
        assertTrue(until(() -> new LoginPreferences(activity).getString("whatsapp_no").equals("null")));
        tap(R.id.ibTeleponUtama);
        assertEquals(activity.getString(R.string.msg_noTeleponPsc), toast());
        tap(R.id.ibWaUtama);
        assertEquals(activity.getString(R.string.msg_belumadaWA), toast());
        assertNull(started());
    }

    @Test
    public void socialMediaOpensAccountsFromTheMasterList() throws Exception {
        home();
        tap(R.id.lynSosmed);
        assertEquals(View.GONE, find(R.id.laySosmed).getVisibility());
        // With the master list enabled, laySosmed is GONE and the list has four rows. The fourth
        // row has no account, so it shows a snackbar instead of an intent.
        assertEquals(4, count(R.id.rvMasterSosmed));
        row(R.id.rvMasterSosmed, 0).performClick();
        assertEquals("https://www.facebook.com/rsudralterel", started().getDataString());
        row(R.id.rvMasterSosmed, 2).performClick();
        assertEquals("https://youtube.com/c/rsudralterel", started().getDataString());
        row(R.id.rvMasterSosmed, 3).performClick();
        Host.run(300);
        assertEquals("Maaf, akun TikTok belum ada.", text(com.google.android.material.R.id.snackbar_text));
        tap(R.id.ivClose);

        tap(R.id.lynFacebook);
        assertEquals("https://www.facebook.com/rsudralterel", started().getDataString());
        tap(R.id.lynInstagram);
        // The Instagram button uses the instagram.com/_u/ form of the handle.
        assertEquals("http://instagram.com/_u/rsudralterel", started().getDataString());
    }

    @Test
    public void socialMediaWithoutMasterListOrHandles() throws Exception {
        // With the master list off, the fixed laySosmed panel shows. Because fb_name is null, the
        // Facebook row starts no intent and shows a snackbar.
        backend.setSite("isMasterSosmedEnabled", "0");
        backend.setSite("fb_name", null);
        home();
        tap(R.id.lynSosmed);
        assertEquals(View.VISIBLE, find(R.id.laySosmed).getVisibility());
        tap(R.id.rlTwitter);
        // Twitter is not installed, so a toast is shown and the profile still opens as a browser
        // link.
        assertEquals(activity.getString(R.string.msg_twitter_belumInstall), toast());
        assertEquals("https://twitter.com/rsudralterel", started().getDataString());
        tap(R.id.rlFacebook);
        assertNull(started());
        assertEquals(activity.getString(R.string.msg_facebook_belumAda), text(com.google.android.material.R.id.snackbar_text));
    }

    // ------------------------------------------------------------------ helpers

    /** Stands in for the host's media store: every picked image is the file at path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the test and the provider instance made by Robolectric share it. It is
         * set before each pick, and null means the cursor gives no file path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI and selection are ignored. The single row holds only path, so it matches a
            // one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Logs in and waits for Home's first sync. */
    private void home() {
        // The clock is moved before login so that pickers and the app's Calendar agree from the
        // first sync.
        syncClock();
        login();
        // tvKeterangan is empty until the first sync fills it, so a non-empty text marks Home as
        // synced.
        assertTrue(until(() -> !text(R.id.tvKeterangan).isEmpty()));
    }

    /** Saves a main address for the logged-in user, then reopens Home so that it syncs it. */
    private void addAddress() throws Exception {
        // The lat posted here, -6.9021, is the value waited for in LoginPreferences, which shows
        // the reopened Home has synced the address.
        postAsUser("alamat/create", "nama=Rumah&jenis_alamat=rumah&alamat=Jl.+Melati+No.+3&lat=-6.9021&lng=107.6188");
        tap(R.id.nav_home);
        assertTrue(until(() -> new LoginPreferences(activity).getString("alamatLat").equals("-6.9021")));
    }

    /** Presses the button for millis (the looper's clock), then releases it. */
    private void hold(int id, long millis) {
        View button = find(id);
        // The press starts at event time 0 and is released at millis. Only looper time passes in
        // between, so a hold of 2000 ms and one of 3000 ms differ.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.run(200);
    }

    /** Waits for the one incident report that the app sent. */
    private JSONObject report() throws Exception {
        return report(0);
    }

    /** Waits for the app's reports up to the index, and gives that one. */
    private JSONObject report(int index) throws Exception {
        assertTrue(until(() -> {
            try {
                // It waits for exactly index + 1 rows, and an exception from table counts as not
                // yet. For index 1, it waits for two rows and fails if a third arrives.
                return table("kejadian").length() == index + 1;
            } catch (Exception e) {
                return false;
            }
        }));
        return table("kejadian").getJSONObject(index);
    }

    /** Opens the date picker of the bus sheet and picks tomorrow; gives the text the sheet shows. */
    private String pickTomorrow() {
        // The picker reads Robolectric's clock and Calendar reads the wall clock, so both are
        // aligned before tomorrow is computed.
        syncClock();
        tap(R.id.actTanggal);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(picker);
        // The text is not zero-padded and MONTH is zero-based, so 5 January 2025 (MONTH 0) gives
        // "2025-1-5".
        String text = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
        assertEquals(text, text(R.id.actTanggal));
        return text;
    }

    /** Opens the field's drop-down once it has entries and taps the entry with the text. */
    private void pick(int id, String value) {
        AutoCompleteTextView field = (AutoCompleteTextView) find(id);
        // Entries are loaded from the backend after the sheet opens, so the adapter is polled
        // until it has any.
        assertTrue(until(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0));
        field.showDropDown();
        Host.run(100);
        // AutoCompleteTextView exposes no getter for its popup list, so the private mPopup field
        // is read by reflection.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (value.equals(list.getItemAtPosition(i))) {
                // getChildAt takes an index among visible children, so the adapter position is
                // shifted by the first visible one. Position 5 with first visible 3 is child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                Host.run(300);
                assertEquals(value, field.getText().toString());
                return;
            }
        }
        // Reached when no entry equals value, including a value that is present but not yet
        // loaded.
        throw new AssertionError("no entry " + value);
    }

    /** The view with the id in the topmost showing dialog that has it, else in the activity. */
    private <T extends View> T find(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            // Dialogs that were shown but are now dismissed stay in the list, so only those still
            // showing are searched.
            T v = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (v != null) {
                return v;
            }
        }
        return activity.findViewById(id);
    }

    private void tap(int id) {
        View v = find(id);
        // A missing view fails with its resource entry name, not a later NullPointerException.
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), v != null);
        v.performClick();
        Host.run(300);
    }

    private void enter(int id, String value) {
        ((EditText) find(id)).setText(value);
    }

    @Override
    protected String text(int id) {
        // Overridden so that text helpers from the parent class also read views inside open
        // dialogs.
        return ((TextView) find(id)).getText().toString();
    }

    private int count(int id) {
        RecyclerView list = find(id);
        // -1 means the list is missing or has no adapter yet, which keeps polled conditions false
        // instead of throwing.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private View row(int id, int position) {
        RecyclerView list = find(id);
        Host.run(100);
        // Null is not handled: if the row is not laid out yet, this throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Moves Robolectric's clock (which pickers read) up to the wall clock (which the app's Calendar reads). */
    private static void syncClock() {
        // Set one second ahead of the wall clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
    }

    /** Presses the dialog's positive button. */
    private void press(android.app.AlertDialog dialog) {
        // Used for date, time and alert dialogs alike, each of which acts on its positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
    }

    /** Waits for the alert with the title and gives its message. */
    private String alert(String title) {
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The red warning toast (CustomToast) last shown. */
    private String warning() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when there is no toast, when the toast has no custom view, or when that
        // view has no toast_error, as with plain text toasts.
        TextView v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.toast_error);
        return v == null ? null : v.getText().toString();
    }

    /** The intent the app last sent to another app (dialer, WhatsApp, browser), or null. */
    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call gives the next unread
        // one, and null means nothing new was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void installWhatsapp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        // Registering the package is what lets the WhatsApp check pass and the intent target
        // com.whatsapp.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
