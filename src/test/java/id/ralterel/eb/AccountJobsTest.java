package id.ralterel.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import id.ralterel.eb.activity.LoginActivity;
import id.ralterel.eb.fragment.Akun_Fragment;
import id.ralterel.eb.fragment.AmbilLokasi_Fragment;
import id.ralterel.eb.fragment.Home_Fragment;
import id.ralterel.eb.fragment.InputAlamat_Fragment;
import id.ralterel.eb.fragment.InputAsuransi_Fragment;
import id.ralterel.eb.fragment.InputKtp_Fragment;
import id.ralterel.eb.fragment.InputTelepon_Fragment;
import id.ralterel.eb.fragment.ListData_Fragment;
import id.ralterel.eb.fragment.Login_Fragment;
import id.ralterel.eb.fragment.Verifikasi_Fragment;
import id.ralterel.eb.preferences.LoginPreferences;
import id.ralterel.eb.start.Host;

/** The account jobs A1 to A7 (nav_akun), run from the launcher as a user runs them. */
public class AccountJobsTest extends JobTest {

    /** A1: profile, verified badge, and the rows that the site flags show. */
    @Test
    public void accountSummary() throws Exception {
        akun();
        assertEquals("Andi Pratama", text(R.id.tvUsername));
        assertEquals("andi@example.com", text(R.id.tvEmail));
        // No address is stored yet, so the address row shows the msg_belumsimpanalamat text
        // instead of an address.
        assertEquals(activity.getString(R.string.msg_belumsimpanalamat), text(R.id.tvAlamat));
        assertTrue(view(R.id.tvTerverifikasi).isShown());
        assertFalse(view(R.id.btnVerifikasiAkun).isShown());
        int[] rows = {R.id.rlSchedule, R.id.rlHistori, R.id.rlScheduleHomecare, R.id.rlHistoriHomecare};
        for (int id : rows) assertTrue(view(id).isShown());

        // The flags change only on the server. The test goes back to Home and lets the looper run
        // 1500 ms so the new values can arrive before Akun is opened again, and then all four rows
        // are hidden.
        backend.setSite("isAntrianEnabled", "0");
        backend.setSite("isHomecareEnabled", "0");
        click(R.id.ivBack);
        waitFor(Home_Fragment.class);
        Host.run(1500);
        nav(R.id.nav_akun);
        waitFor(Akun_Fragment.class);
        for (int id : rows) assertFalse(view(id).isShown());
    }

    /** A2: an unverified login opens the verification; the account screen's button does too. */
    @Test
    public void verifyAccount() throws Exception {
        // This user is users row 1 with status "unverified" (the verification rules test asserts
        // that), so signing in lands on Verifikasi_Fragment directly.
        loginAs("citra");
        waitFor(Verifikasi_Fragment.class);
        assertEquals("citra@example.com", text(R.id.userID));
        click(R.id.ivBack);
        waitFor(Home_Fragment.class);
        nav(R.id.nav_akun);
        waitFor(Akun_Fragment.class);
        assertFalse(view(R.id.tvTerverifikasi).isShown());
        click(R.id.btnVerifikasiAkun);
        waitFor(Verifikasi_Fragment.class);
        type(R.id.tilTelephone, "081311112222");
        click(R.id.btnVerifikasi);
        waitFor(Akun_Fragment.class);
        assertTrue(view(R.id.tvTerverifikasi).isShown());
        // The new phone becomes telepon row 1, stored with user_id 2 and utama 1, and the three
        // values are joined with spaces into "081311112222 2 1".
        assertEquals("verified", row("users", 1).getString("status"));
        JSONObject phone = row("telepon", 1);
        assertEquals("081311112222 2 1", phone.getString("nomor") + " " + phone.getString("user_id") + " " + phone.getString("utama"));
    }

    /** A3: logout ends the session on the server and opens the login screen. */
    @Test
    public void logOut() throws Exception {
        akun();
        // Exactly one session exists after login. The logout must remove it on the server and also
        // clear the token stored on the device.
        assertEquals(1, table("sessions").length());
        click(R.id.rlLogout);
        waitFor(Login_Fragment.class);
        assertTrue(activity instanceof LoginActivity);
        assertEquals(0, table("sessions").length());
        assertEquals("", new LoginPreferences(activity).getString("token"));
    }

    /** A4: the stored KTP number shows; a gallery photo and a new number are saved and shown again. */
    @Test
    public void ktpWithGalleryPhoto() throws Exception {
        akun();
        click(R.id.rlKTP);
        waitFor(InputKtp_Fragment.class);
        // The stored KTP number comes from the server after the fragment opens, so the field is
        // polled instead of read once.
        assertTrue(until(() -> field(R.id.tilNomerKTP).equals("3273010101900001")));
        assertTrue(view(R.id.lynKosongKTP).isShown());
        type(R.id.tilNomerKTP, "3273010101900009");
        // The tap starts the ACTION_PICK intent that pickPhoto checks for and answers.
        click(R.id.lynKosongKTP);
        pickPhoto();
        assertTrue(view(R.id.ivTempPilih).isShown());
        click(R.id.btnSimpan);
        // Saving is asynchronous, so the test waits for ktp_file to appear. The stored file name
        // ends in .jpg even though the picked file was a PNG.
        assertTrue(until(() -> row("users", 0).has("ktp_file")));
        assertEquals("3273010101900009", row("users", 0).getString("ktp"));
        assertTrue(row("files", 0).getString("name").endsWith(".jpg"));
        click(R.id.ivBack);
        waitFor(Akun_Fragment.class);
        click(R.id.rlKTP);
        waitFor(InputKtp_Fragment.class);
        assertTrue(until(() -> field(R.id.tilNomerKTP).equals("3273010101900009")));
        assertTrue(view(R.id.ivKTP).isShown());
        assertFalse(view(R.id.lynKosongKTP).isShown());
    }

    /** A5: addresses with a pin point: add, make main, edit, delete; the main one shows on Akun and Home; leaving
     * before the list arrives; a type saved elsewhere shows as the server names it, and its edit form asks for a type. */
    @Test
    public void addresses() throws Exception {
        akun();
        click(R.id.rlAlamat);
        waitFor(ListData_Fragment.class);
        // With an empty list, lynNoData shows and the add button is btnTambahDataNoData. Once rows
        // exist, adding goes through btnTambahData.
        assertTrue(until(() -> view(R.id.lynNoData).isShown()));
        click(R.id.btnTambahDataNoData);
        addAlamat("Rumah Andi", "Rumah", "Jl. Mawar 5", "-6.9 ; 107.6");
        // The first address saved becomes the main one, shown by the "*" that rows() appends.
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Rumah Andi*"))));
        click(R.id.btnTambahData);
        // This point is typed with a comma, where the first used " ; ". The server row holds
        // jenis_alamat "kantor" in lower case, with lat -6.95 and lng 107.65 stored separately.
        addAlamat("Kantor Andi", "Kantor", "Jl. Melati 9", "-6.95, 107.65");
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Rumah Andi*", "Kantor Andi"))));
        assertEquals("kantor -6.95 107.65", row("alamat", 1).getString("jenis_alamat") + " "
                + row("alamat", 1).getString("lat") + " " + row("alamat", 1).getString("lng"));

        // Making row 1 main moves the "*" from "Rumah Andi" to "Kantor Andi".
        option(1, R.id.btnUtama);
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Rumah Andi", "Kantor Andi*"))));
        option(0, R.id.tvUbah);
        waitFor(InputAlamat_Fragment.class);
        assertTrue(until(() -> field(R.id.tilnamaPemilik).equals("Rumah Andi")));
        type(R.id.tilAlamatLengkap, "Jl. Mawar 7");
        click(R.id.tiePinPoint);
        waitFor(AmbilLokasi_Fragment.class);
        // The picker opens prefilled with the point stored for this address.
        assertEquals("-6.9 ; 107.6", field(R.id.tilPoinLokasi));
        type(R.id.tilPoinLokasi, "-6.91 ; 107.61");
        click(R.id.btnPilihLokasi);
        waitFor(InputAlamat_Fragment.class);
        // Gives the point chosen in the picker time to reach the form before both fields are read.
        Host.run(500);
        assertEquals("Jl. Mawar 7 -6.91 ; 107.61", field(R.id.tilAlamatLengkap) + " " + field(R.id.tilPoinLokasi));
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        // tvKeterangan shows the address text. The edited row keeps the phone 081234567890 that
        // addAlamat typed, which the next check reads as hp.
        assertTrue(until(() -> rows(R.id.tvKeterangan).equals(List.of("Jl. Mawar 7", "Jl. Melati 9*"))));
        assertEquals("-6.91 107.61 081234567890", row("alamat", 0).getString("lat") + " " + row("alamat", 0).getString("lng")
                + " " + row("alamat", 0).getString("hp"));
        // Row 0 is not the main one, so deleting it leaves a single row that is still marked main.
        option(0, R.id.rlHapus);
        click(R.id.btnHapus);
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Kantor Andi*"))));
        assertEquals(1, table("alamat").length());

        click(R.id.ivBack);
        waitFor(Akun_Fragment.class);
        // Akun shows the main address, which is now the remaining one.
        assertEquals("Jl. Melati 9", text(R.id.tvAlamat));
        leaveBeforeAnswer(R.id.rlAlamat);
        // This address is created straight through the server with jenis_alamat "kos". The list
        // shows "kos" as sent, while "Kantor" is shown capitalized, and the edit form leaves
        // tilJenisAlamat empty for it.
        postAsUser("alamat/create", "nama=Kos+Andi&jenis_alamat=kos&alamat=Jl.+Anggrek+1&lat=-6.9&lng=107.6");
        click(R.id.rlAlamat);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTipeKeterangan).equals(List.of("Kantor*", "kos"))));
        option(1, R.id.tvUbah);
        waitFor(InputAlamat_Fragment.class);
        assertTrue(until(() -> field(R.id.tilnamaPemilik).equals("Kos Andi")));
        assertEquals("", field(R.id.tilJenisAlamat));
        click(R.id.ivBack);
        waitFor(ListData_Fragment.class);
        click(R.id.ivBack);
        waitFor(Akun_Fragment.class);
        click(R.id.ivBack);
        waitFor(Home_Fragment.class);
        Host.run(1500);
        click(R.id.cardReqHomecare);
        // The homecare sheet on Home shows the main address after its label.
        assertTrue(text(R.id.tvAlamatHomecare).endsWith(": Jl. Melati 9"));
    }

    /** A6: phones: list, add under a relation, edit, make main, delete; Home's homecare sheet offers them. */
    @Test
    public void phones() throws Exception {
        akun();
        click(R.id.rlTelepon);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvKeterangan).equals(List.of("081234567890*"))));
        click(R.id.btnTambahData);
        waitFor(InputTelepon_Fragment.class);
        // The phone types load from the server. Typing a type only matches once all 4 entries are
        // in the adapter.
        assertTrue(until(() -> ((AutoCompleteTextView) view(R.id.actJenisTelepon)).getAdapter().getCount() == 4));
        type(R.id.teNamaPemilik, "Siti Aminah");
        type(R.id.actJenisPerangkat, "Handphone");
        type(R.id.actJenisTelepon, "Orang Tua");
        type(R.id.teNomorTelepon, "081300001111");
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Andi Pratama*", "Siti Aminah"))));
        // The typed relation label is stored as the code 13, and the device name is stored in
        // lower case.
        assertEquals("13 handphone", row("telepon", 1).getString("jenis_telepon") + " " + row("telepon", 1).getString("jenis_perangkat"));

        option(1, R.id.rlUbah);
        waitFor(InputTelepon_Fragment.class);
        assertTrue(until(() -> field(R.id.teNamaPemilik).equals("Siti Aminah")));
        // On edit, the stored code is shown again as its label "Orang Tua".
        assertEquals("Orang Tua", field(R.id.actJenisTelepon));
        type(R.id.teNomorTelepon, "081300002222");
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvKeterangan).equals(List.of("081234567890*", "081300002222"))));
        option(1, R.id.btnUtama);
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Andi Pratama", "Siti Aminah*"))));
        option(0, R.id.rlHapus);
        click(R.id.btnHapus);
        // Deleting the main row 0 leaves the other phone, which is now marked main.
        assertTrue(until(() -> rows(R.id.tvKeterangan).equals(List.of("081300002222*"))));
        assertEquals(1, table("telepon").length());

        click(R.id.ivBack);
        waitFor(Akun_Fragment.class);
        click(R.id.ivBack);
        waitFor(Home_Fragment.class);
        click(R.id.cardReqHomecare);
        // Only one phone remains, so the sheet's patient list holds exactly one entry, and the
        // condition also covers an adapter that is not yet set.
        assertTrue(until(() -> {
            AutoCompleteTextView pasien = (AutoCompleteTextView) view(R.id.actPasien);
            return pasien.getAdapter() != null && pasien.getAdapter().getCount() == 1 && pasien.getAdapter().getItem(0).equals("Siti Aminah");
        }));
    }

    /** A7: insurance cards: add (listed and under a new insurer name), card image, edit, delete. */
    @Test
    public void insuranceCards() throws Exception {
        akun();
        click(R.id.rlAsuransi);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> view(R.id.lynNoData).isShown()));
        click(R.id.btnTambahDataNoData);
        waitFor(InputAsuransi_Fragment.class);
        // The name is typed in lower case, yet the list shows "Prudential", as the insurer list
        // names it.
        insurer("prudential");
        type(R.id.tilNomorAsuransi, "PRU-0001");
        click(R.id.lynKosongKTP);
        pickPhoto();
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTipeAsuransi).equals(List.of("Prudential"))));

        click(R.id.btnTambahData);
        waitFor(InputAsuransi_Fragment.class);
        insurer("Asuransi Sehat Sentosa");
        // An unknown insurer name opens a dialog. Confirming it sets et_asuransi to "Asuransi
        // Lain" and moves the typed name into tf_AsuransiNew.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals("Asuransi Lain", field(R.id.et_asuransi));
        assertEquals("Asuransi Sehat Sentosa", field(R.id.tf_AsuransiNew));
        type(R.id.tilNomorAsuransi, "ASS-77");
        click(R.id.ivAsuransi);
        pickPhoto();
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvNomorAsuransi).equals(List.of("PRU-0001", "ASS-77"))));
        // The new insurer name is stored as the sixth dokumen row, index 5.
        assertEquals("Asuransi Sehat Sentosa", row("dokumen", 5).getString("nama_dokumen"));

        // Tapping the card image opens a viewer titled with the insurer's name, and ivClose shuts
        // it before the edit.
        rowView(0).findViewById(R.id.ivKartu).performClick();
        assertEquals("Prudential", text(R.id.titleImage));
        click(R.id.ivClose);
        option(0, R.id.rlUbah);
        waitFor(InputAsuransi_Fragment.class);
        assertTrue(until(() -> field(R.id.tilNomorAsuransi).equals("PRU-0001")));
        type(R.id.tilNomorAsuransi, "PRU-0002");
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvNomorAsuransi).equals(List.of("PRU-0002", "ASS-77"))));
        option(1, R.id.rlHapus);
        click(R.id.btnHapus);
        assertTrue(until(() -> rows(R.id.tvTipeAsuransi).equals(List.of("Prudential"))));
        assertEquals(1, table("asuransi").length());
        // The single remaining card is row 0, which deleteRefused then tries to delete under a
        // refusing server.
        deleteRefused("asuransi/delete", 0);
    }

    /** Addresses: required fields, no or a wrong pin point, the device's location, deleting the main address,
     * leaving before the list arrives, requests that fail. */
    @Test
    public void addressRules() throws Exception {
        akun();
        // Leaves the list before its answer arrives first. The same list then has to open and work
        // normally.
        leaveBeforeAnswer(R.id.rlAlamat);
        click(R.id.rlAlamat);
        waitFor(ListData_Fragment.class);
        click(R.id.btnTambahDataNoData);
        waitFor(InputAlamat_Fragment.class);
        type(R.id.tilnamaPemilik, "Rumah Andi");
        // The toasts come in order: missing text fields first, and only once all are filled, the
        // missing location.
        assertEquals(msg(R.string.msg_harusisidatasemua), toastAfter(R.id.btnSimpan));
        type(R.id.tilJenisAlamat, "Rumah");
        type(R.id.tilAlamatLengkap, "Jl. Mawar 5");
        assertEquals(msg(R.string.msg_set_lokasi), toastAfter(R.id.btnSimpan));
        click(R.id.tiePinPoint);
        waitFor(AmbilLokasi_Fragment.class);
        // A latitude of 95 lies outside the ±90 range, so the picker refuses it with the same
        // location message.
        type(R.id.tilPoinLokasi, "95 ; 107");
        assertEquals(msg(R.string.msg_set_lokasi), toastAfter(R.id.btnPilihLokasi));
        locate();
        click(R.id.fabLockLocation);
        // After locate, the lock button fills the field with the device position as "-6.9175 ;
        // 107.6191", and the form keeps that value when the picker closes.
        assertTrue(until(() -> field(R.id.tilPoinLokasi).equals("-6.9175 ; 107.6191")));
        click(R.id.btnPilihLokasi);
        waitFor(InputAlamat_Fragment.class);
        assertTrue(until(() -> field(R.id.tilPoinLokasi).equals("-6.9175 ; 107.6191")));
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Rumah Andi*"))));
        click(R.id.btnTambahData);
        addAlamat("Kantor Andi", "Kantor", "Jl. Melati 9", "-6.95 ; 107.65");
        assertTrue(until(() -> rows(R.id.tvTitle).size() == 2));

        click(R.id.ivBack);
        waitFor(Akun_Fragment.class);
        // The first address saved is main, so Akun shows its street.
        assertEquals("Jl. Mawar 5", text(R.id.tvAlamat));
        click(R.id.rlAlamat);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Rumah Andi*", "Kantor Andi"))));
        // The make-main call fails with 500, and failsFreely checks the error message with no
        // dialog left. Row 0 therefore stays main, and deleting it hands main to "Kantor Andi",
        // leaving one row with utama 1.
        backend.breakRoute("alamat/utama", 500);
        failsFreely(() -> option(1, R.id.btnUtama));
        option(0, R.id.rlHapus);
        click(R.id.btnHapus);
        assertTrue(until(() -> rows(R.id.tvTitle).equals(List.of("Kantor Andi*"))));
        Host.run(500);
        assertEquals("1 1", table("alamat").length() + " " + row("alamat", 0).getString("utama"));
        click(R.id.ivBack);
        waitFor(Akun_Fragment.class);
        assertEquals("Jl. Melati 9", text(R.id.tvAlamat));

        click(R.id.rlAlamat);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTitle).size() == 1));
        // The only address left is the main one, and deleting it is refused in both ways. After
        // that, the list route fails, so opening the list must show the failure.
        deleteRefused("alamat/delete", 0);
        backend.breakRoute("alamat/get", 500);
        click(R.id.ivBack);
        waitFor(Akun_Fragment.class);
        failsFreely(() -> click(R.id.rlAlamat));
    }

    /** Phones: required fields, a phone type that no list knows, a number already saved, a refused delete. */
    @Test
    public void phoneRules() throws Exception {
        akun();
        click(R.id.rlTelepon);
        waitFor(ListData_Fragment.class);
        click(R.id.btnTambahData);
        waitFor(InputTelepon_Fragment.class);
        assertTrue(until(() -> ((AutoCompleteTextView) view(R.id.actJenisTelepon)).getAdapter().getCount() == 4));
        type(R.id.teNamaPemilik, "Andi Kantor");
        type(R.id.actJenisPerangkat, "Telepon Kantor");
        // The number is still empty, so the missing-fields toast comes before any check of the
        // type.
        assertEquals(msg(R.string.msg_harusisidatasemua), toastAfter(R.id.btnSimpan));
        type(R.id.actJenisTelepon, "Tetangga");
        type(R.id.teNomorTelepon, "0227001234");
        // "Tetangga" is not among the loaded phone types, so the form refuses it locally without
        // asking the server.
        assertEquals("Jenis Telepon tidak diketahui", toastAfter(R.id.btnSimpan));
        type(R.id.actJenisTelepon, "Pribadi");
        type(R.id.teNomorTelepon, "081234567890");
        // The duplicate number is refused by the server, so its toast arrives later. Polling
        // shown() catches it, and the form stays open.
        toastAfter(R.id.btnSimpan);
        assertTrue(until(() -> "Nomor telepon sudah terdaftar".equals(shown())));
        assertTrue(Host.screen(activity) instanceof InputTelepon_Fragment);
        type(R.id.teNomorTelepon, "0227001234");
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTipeKeterangan).equals(List.of("Pribadi*", "Pribadi"))));
        // "Pribadi" is stored as code 1, and "Telepon Kantor" as "telepon_kantor": lower case,
        // with the space replaced by an underscore.
        assertEquals("1 telepon_kantor", row("telepon", 1).getString("jenis_telepon") + " " + row("telepon", 1).getString("jenis_perangkat"));
        // Row 1 is the non-main phone.
        deleteRefused("telepon/delete", 1);
    }

    /** Verification and KTP refuse what is missing or wrong, and change nothing. */
    @Test
    public void verificationAndKtpRules() throws Exception {
        loginAs("citra");
        waitFor(Verifikasi_Fragment.class);
        // An empty phone field gives the missing-fields toast. A malformed number is then refused
        // by the server, and the status stays unverified.
        assertEquals(msg(R.string.msg_harusisidatasemua), toastAfter(R.id.btnVerifikasi));
        type(R.id.tilTelephone, "12ab");
        toastAfter(R.id.btnVerifikasi);
        assertTrue(until(() -> "Nomor telepon tidak valid".equals(shown())));
        assertTrue(Host.screen(activity) instanceof Verifikasi_Fragment);
        assertEquals("unverified", row("users", 1).getString("status"));
        click(R.id.ivBack);
        waitFor(Home_Fragment.class);
        nav(R.id.nav_akun);
        waitFor(Akun_Fragment.class);
        click(R.id.rlKTP);
        waitFor(InputKtp_Fragment.class);
        assertTrue(until(() -> view(R.id.lynKosongKTP).isShown()));
        // An empty number and a full 16-digit number without a photo both give
        // msg_mohoninputnomorktp. The 8-digit number with a photo passes on to the server, which
        // refuses it on screen.
        assertEquals(msg(R.string.msg_mohoninputnomorktp), toastAfter(R.id.btnSimpan));
        type(R.id.tilNomerKTP, "3273010101950002");
        assertEquals(msg(R.string.msg_mohoninputnomorktp), toastAfter(R.id.btnSimpan));
        type(R.id.tilNomerKTP, "32730101");
        click(R.id.lynKosongKTP);
        pickPhoto();
        click(R.id.btnSimpan);
        assertTrue(until(() -> onScreen().contains("Nomor KTP harus 16 digit angka")));
        // After the refusal, no KTP file is recorded for the user.
        assertFalse(row("users", 1).has("ktp_file"));
    }

    /** Insurance: an unknown name declined, a missing photo, the same insurer twice, a name saved without leaving
     * its field, no list of insurers. */
    @Test
    public void insuranceRules() throws Exception {
        akun();
        click(R.id.rlAsuransi);
        waitFor(ListData_Fragment.class);
        click(R.id.btnTambahDataNoData);
        waitFor(InputAsuransi_Fragment.class);
        insurer("Asuransi Entah");
        // Declining the unknown-name dialog clears the insurer field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertEquals("", field(R.id.et_asuransi));
        type(R.id.tilNomorAsuransi, "AL-1");
        assertEquals(msg(R.string.msg_harusisidatasemua), toastAfter(R.id.btnSimpan));
        // The dialog is kept so the test can check that a known name like Allianz opens no new
        // one.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        insurer("Allianz");
        assertTrue(asked == ShadowAlertDialog.getLatestAlertDialog());
        // The insurer and number are set but no photo has been picked, so saving still stops.
        assertEquals(msg(R.string.msg_harusisidatasemua), toastAfter(R.id.btnSimpan));
        click(R.id.lynKosongKTP);
        pickPhoto();
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTipeAsuransi).equals(List.of("Allianz"))));
        click(R.id.btnTambahData);
        waitFor(InputAsuransi_Fragment.class);
        insurer("allianz");
        type(R.id.tilNomorAsuransi, "AL-2");
        click(R.id.ivAsuransi);
        pickPhoto();
        click(R.id.btnSimpan);
        // Here the same insurer is typed in lower case. The server refuses it, the form stays, and
        // the table keeps its one card.
        assertTrue(until(() -> onScreen().contains("Kartu Allianz sudah terdaftar")));
        assertTrue(Host.screen(activity) instanceof InputAsuransi_Fragment);
        assertEquals(1, table("asuransi").length());

        click(R.id.ivBack);
        waitFor(ListData_Fragment.class);
        click(R.id.btnTambahData);
        waitFor(InputAsuransi_Fragment.class);
        assertTrue(until(() -> ((AutoCompleteTextView) view(R.id.et_asuransi)).getAdapter() != null));
        // The name is saved while et_asuransi still has focus, so no focus change ever checks it,
        // and the card saves all the same.
        view(R.id.et_asuransi).requestFocus();
        type(R.id.et_asuransi, "Prudential");
        type(R.id.tilNomorAsuransi, "PRU-9");
        click(R.id.lynKosongKTP);
        pickPhoto();
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
        assertTrue(until(() -> rows(R.id.tvTipeAsuransi).equals(List.of("Allianz", "Prudential"))));
        // With the insurer list failing, the form opens with the failure message. Saving
        // afterwards, with no photo, still ends at the missing-fields toast.
        backend.breakRoute("asuransi/get-list", 500);
        failsFreely(() -> click(R.id.btnTambahData));
        view(R.id.et_asuransi).requestFocus();
        type(R.id.et_asuransi, "Allianz");
        ((TextInputLayout) view(R.id.tilNomorAsuransi)).getEditText().requestFocus();
        assertEquals(msg(R.string.msg_harusisidatasemua), toastAfter(R.id.btnSimpan));
    }

    // ------------------------------------------------------------------ helpers

    private void loginAs(String username) {
        // launchToLogin comes from JobTest, and the test users share the password typed here.
        launchToLogin();
        type(R.id.tilUserName, username);
        type(R.id.tilPassword, "rahasia123");
        click(R.id.btnSignIn);
    }

    private void akun() {
        // Running the looper 1500 ms lets the Home sync finish before the account tab is opened.
        login();
        Host.run(1500);
        nav(R.id.nav_akun);
        waitFor(Akun_Fragment.class);
    }

    /** Taps a bottom navigation item, which must be on screen. */
    private void nav(int id) {
        // The assertion makes a hidden navigation item fail the test here instead of at a later
        // waitFor.
        assertTrue(view(id).isShown());
        click(id);
    }

    private void addAlamat(String nama, String jenis, String alamat, String titik) {
        // Callers must already have clicked the button that opens the form. The phone is always
        // 081234567890, the hp value checked later.
        waitFor(InputAlamat_Fragment.class);
        type(R.id.tilnamaPemilik, nama);
        type(R.id.tilJenisAlamat, jenis);
        type(R.id.tilAlamatLengkap, alamat);
        type(R.id.tilNomorTelepon, "081234567890");
        click(R.id.tiePinPoint);
        waitFor(AmbilLokasi_Fragment.class);
        type(R.id.tilPoinLokasi, titik);
        click(R.id.btnPilihLokasi);
        waitFor(InputAlamat_Fragment.class);
        // The name is polled because the form may still be refilling after the picker closes.
        assertTrue(until(() -> field(R.id.tilnamaPemilik).equals(nama)));
        click(R.id.btnSimpan);
        waitFor(ListData_Fragment.class);
    }

    /** Types the insurer's name and moves on to the number, as a user does. */
    private void insurer(String name) {
        // The insurer list must be loaded first. Moving focus to the number field is what lets the
        // name be checked and a dialog appear, which Host.run(100) allows time for.
        assertTrue(until(() -> ((AutoCompleteTextView) view(R.id.et_asuransi)).getAdapter() != null));
        view(R.id.et_asuransi).requestFocus();
        type(R.id.et_asuransi, name);
        ((TextInputLayout) view(R.id.tilNomorAsuransi)).getEditText().requestFocus();
        Host.run(100);
    }

    /** Answers the gallery pick that the screen just started with a small PNG file. */
    private void pickPhoto() throws Exception {
        // The screen must have just started ACTION_PICK. A temporary 40×30 PNG is then returned as
        // the result's data URI, and the file is deleted when the JVM exits.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = File.createTempFile("foto", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Host.run(200);
    }

    /** Opens the account row's list and leaves it before the server answers. */
    private void leaveBeforeAnswer(int row) {
        // Opening and leaving both happen while this thread holds the backend object's lock. The
        // 1000 ms afterwards gives the late answer time to reach the list already left.
        synchronized (backend) {
            click(row);
            waitFor(ListData_Fragment.class);
            click(R.id.ivBack);
            waitFor(Akun_Fragment.class);
        }
        Host.run(1000);
    }

    /** Runs the step, which a failing server answers: the message shows and no progress dialog stays. */
    private void failsFreely(Runnable step) {
        // Clearing the toasts means failedToConnect judges only what this step shows.
        ShadowToast.reset();
        step.run();
        failedToConnect();
    }

    /** Deletes the row while the server refuses the session, then while it refuses the delete itself. */
    private void deleteRefused(String route, int row) {
        // The first attempt gets 401. After 1000 ms, no waiting dialog may remain. The second
        // attempt gets status 200 while the route still refuses, and the app must show "Server
        // error".
        backend.breakRoute(route, 401);
        option(row, R.id.rlHapus);
        click(R.id.btnHapus);
        Host.run(1000);
        assertFalse(waiting());
        backend.breakRoute(route, 200);
        option(row, R.id.rlHapus);
        click(R.id.btnHapus);
        assertTrue(until(() -> "Server error".equals(toast())));
    }

    /**
     * A missing row gives an empty JSONObject. Then has() is false, and getString throws
     * JSONException, which fails the test.
     */
    private JSONObject row(String table, int i) {
        try {
            return table(table).getJSONObject(i);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private String field(int id) {
        View v = view(id);
        // A TextInputLayout is read through its EditText, and any other view must be a TextView.
        return (v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (TextView) v).getText().toString();
    }

    private View rowView(int i) {
        ListView lv = activity.findViewById(R.id.lvDataPenampung);
        // Passing no view to reuse lets the adapter build the row again on each call, so clicks on
        // it reach the listeners the adapter sets.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** The list's rows as shown: the text of the given view, with "*" for the main one. */
    private List<String> rows(int id) {
        List<String> out = new ArrayList<>();
        ListView lv = activity.findViewById(R.id.lvDataPenampung);
        // A list that is missing, hidden or without an adapter gives an empty list instead of an
        // error, so until keeps polling.
        for (int i = 0; lv != null && lv.isShown() && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View mark = rowView(i).findViewById(R.id.tvStatus);
            // A visible tvStatus adds "*". For example, two rows with the first one main read
            // ["Rumah Andi*", "Kantor Andi"].
            out.add(((TextView) rowView(i).findViewById(id)).getText() + (mark != null && mark.getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return out;
    }

    /** Opens the row's option sheet and taps the option. */
    private void option(int row, int id) {
        // The 100 ms let the option sheet show before its option is clicked.
        rowView(row).findViewById(R.id.ivMore).performClick();
        Host.run(100);
        click(id);
    }

    private String msg(int id) {
        return activity.getString(id);
    }

    /** Taps the view and gives the toast it shows. */
    private String toastAfter(int id) {
        // Resetting first means shown() reports only a toast raised by this click.
        ShadowToast.reset();
        click(id);
        return shown();
    }

    /** The text of the latest toast, plain or custom. */
    private String shown() {
        Toast t = ShadowToast.getLatestToast();
        // Custom toasts carry a view, so their text is gathered from it. Plain toasts are read
        // through ShadowToast.
        return t == null || t.getView() == null ? ShadowToast.getTextOfLatestToast() : texts(t.getView());
    }

    private static String texts(View v) {
        // Texts are joined depth first with no separators.
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Every text the window shows (snackbars included). */
    private String onScreen() {
        StringBuilder b = new StringBuilder();
        // Host.texts skips hidden views and wraps each text in brackets, so callers check with
        // contains.
        Host.texts(activity.getWindow().getDecorView(), b);
        return b.toString();
    }
}
