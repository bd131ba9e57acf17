/*
 * Holds the absolute endpoint URLs the app sends its HTTP requests to, one public String field per
 * server action, each built by joining a fixed path onto a base service URL with plain string
 * concatenation. The field initializers run at construction, while serviceURL is still null, so
 * none of them points at the server yet. setSite must be called with a Context before any field is
 * read: it loads the base URL from a string resource and reassigns every endpoint. Most paths sit
 * under emergencybutton/, a few under device/, and the rest under the antrian, homecare and master
 * prefixes, which carry their own slashes.
 */
package id.ralterel.eb.config;

import android.content.Context;

import id.ralterel.eb.R;

/**
 * Keeps no static state, so each instance needs its own setSite call before use; calling setSite
 * again simply rebuilds every field from the resource.
 */
public class Routing {
    /**
     * Base address for every endpoint; it is null until setSite reads it from the ebServiceURL
     * string resource, and each path is appended to it directly with no separator added.
     */
    public String serviceURL;
    /**
     * The value computed here uses the null serviceURL and is overwritten by setSite with the same
     * path on the loaded base. A path changed in these declarations must also be changed in
     * setSite, and the reverse, because setSite's copy is the one callers end up using.
     */
    public String requestBantuan = serviceURL +"emergencybutton/laporan_kejadian/create";
    public String loginOther = serviceURL + "emergencybutton/v1/authentication/login-other";
    public String verifikasiTelepon = serviceURL + "emergencybutton/v1/authentication/savetelepon-other";
    public String register = serviceURL +  "emergencybutton/v1/authentication/register";
    public String login = serviceURL +  "emergencybutton/v1/authentication/login";
    public String signup = serviceURL +  "emergencybutton/v1/authentication/signup";
    public String checkDevice = serviceURL + "emergencybutton/v1/authentication/device-check";
    public String getKTP = serviceURL + "emergencybutton/v1/ktp";
    public String uploadKTP = serviceURL + "emergencybutton/v1/ktp/upload";
    public String logout = serviceURL + "emergencybutton/authentication/logout";
    public String forgot_password = serviceURL + "emergencybutton/forgot_password";
    public String resendActivationLink = serviceURL + "emergencybutton/resend_activation_link";
    public String profile = serviceURL + "emergencybutton/profil";
    public String findDevice = serviceURL + "emergencybutton/device/check";
    public String sendState = serviceURL + "emergencybutton/device/state";
    public String file = serviceURL + "emergencybutton/file";
    public String upload = serviceURL + "emergencybutton/file/upload";
    public String uploadAsuransi = serviceURL + "emergencybutton/asuransi/upload";
    public String getDokumen = serviceURL + "emergencybutton/dokumen";
    public String getAsuransi = serviceURL + "emergencybutton/asuransi/get";
    public String getMasterAsuransi = serviceURL + "emergencybutton/asuransi/get-list";
    public String getEditAsuransi = serviceURL + "emergencybutton/asuransi/edit";
    public String getTelpAlamat = serviceURL + "emergencybutton/telepon/alamat";
    public String getHistoryKejadian = serviceURL + "emergencybutton/laporan_kejadian/list-kejadian";
    public String getBerita = serviceURL + "emergencybutton/berita/get-berita";
    public String getBeritaArtikel = serviceURL +  "emergencybutton/berita/get-berita-artikel";
    public String getTajuk = serviceURL + "emergencybutton/berita/get-tajuk";
    public String getFaskes = serviceURL + "emergencybutton/laporan_kejadian/list-faskes";
    public String getFaskesBusTayo = serviceURL + "emergencybutton/bus-tayo/faskes";
    public String simpanFaskesBusTayo = serviceURL + "emergencybutton/bus-tayo/request";
    public String getPetugas = serviceURL + "emergencybutton/laporan_kejadian/list-petugas";
    public String setAlamatUtama = serviceURL + "emergencybutton/alamat/utama";
    public String setTeleponUtama = serviceURL + "emergencybutton/telepon/utama";
    public String getAlamat = serviceURL +  "emergencybutton/alamat/get";
    public String findAlamat = serviceURL +  "emergencybutton/alamat/find";
    public String createAlamat = serviceURL +  "emergencybutton/alamat/create";
    public String updateAlamat = serviceURL +  "emergencybutton/alamat/update";
    public String deleteAlamat = serviceURL +  "emergencybutton/alamat/delete";
    public String deleteAsuransi = serviceURL + "emergencybutton/asuransi/delete";
    public String getTelepon = serviceURL +  "emergencybutton/telepon/get";
    public String findTelepon = serviceURL +  "emergencybutton/telepon/find";
    public String createTelepon = serviceURL +  "emergencybutton/telepon/create";
    public String updateTelepon = serviceURL +  "emergencybutton/telepon/update";
    public String deleteTelepon = serviceURL +  "emergencybutton/telepon/delete";
    /**
     * These three are rooted at device/ rather than emergencybutton/, directly under the base URL.
     */
    public String updatePosisi = serviceURL + "device/posisi";
    public String getCovid = serviceURL + "device/get-covid";
    public String getBumil = serviceURL + "device/get-bumil";
    /**
     * Unlike the emergencybutton paths, this prefix carries its own leading and trailing slash.
     * Java runs field initializers in declaration order, so it already holds its value when the
     * queue initializers below read it.
     */
    public String antrianV1 = "/antrian_v1/";
    public String getLayanan = serviceURL + antrianV1 + "layanan-faskes/all";
    public String getLayananMonthly = serviceURL + antrianV1 + "layanan-faskes/monthly-list";
    public String getLayananDetail = serviceURL + antrianV1 + "layanan-faskes/jadwal-detail";
    public String getPendaftaranHistori = serviceURL + antrianV1 + "pendaftaran-layanan/histori-pendaftaran";
    public String getPendaftaranSchedule = serviceURL + antrianV1 + "pendaftaran-layanan/schedule-pendaftaran";
    public String pendaftaranCreate = serviceURL + antrianV1 + "pendaftaran-layanan/create";
    public String pendaftaranReschedule = serviceURL + antrianV1 + "pendaftaran-layanan/reschedule";
    public String pendaftaranCancel = serviceURL + antrianV1 + "pendaftaran-layanan/cancel";
    public String pendaftaranAccept = serviceURL + antrianV1 + "pendaftaran-layanan/accept";
    public String findPasien = serviceURL + antrianV1 + "pasien/check";
    public String findPasienRujukan = serviceURL + antrianV1 + "pasien/rujukan";
    /**
     * Homecare prefixes, read by setSite when it builds the homecare endpoints.
     */
    public String homecareV1 = "/homecare_v1/";
    public String homecareV2 = "/homecare_v2/";
    /**
     * These homecare and master endpoints have no initializer, so they stay null until setSite
     * assigns them; code reading them earlier gets null rather than a string.
     */
    public String getLayananHomecare;
    public String getScheduleHomecare;
    public String getHistoryHomecare;
    public String pendaftaranHomecareCreate;
    /**
     * Master-data prefix used by setSite for the faskes, layanan-faskes and hubungan lists.
     */
    public String masterV1 = "/master_v1/";
    public String getMasterFaskes;
    public String getLayananFaskes;
    public String getStatusHubungan;

    /**
     * Helper created together with this object; setSite hands it the same Context first, so one
     * call configures both.
     */
    App app = new App();

    /**
     * Must run before any URL field is read. It reads the base URL from the app's resources, then
     * rebuilds every endpoint in the same groups as the declarations. For a base B, login becomes
     * B followed by emergencybutton/v1/authentication/login, and getLayanan becomes B +
     * /antrian_v1/ + layanan-faskes/all.
     */
    public void setSite(Context context) {
        app.setSite(context);
        // Resolved through the given Context, so the value follows whatever resource configuration
        // that Context carries.
        serviceURL = context.getString(R.string.ebServiceURL);
        requestBantuan = serviceURL +  "emergencybutton/laporan_kejadian/create";
        register = serviceURL +  "emergencybutton/v1/authentication/register";
        login = serviceURL +  "emergencybutton/v1/authentication/login";
        signup = serviceURL +  "emergencybutton/v1/authentication/signup";
        loginOther = serviceURL + "emergencybutton/v1/authentication/login-other";
        verifikasiTelepon = serviceURL + "emergencybutton/v1/authentication/savetelepon-other";
        checkDevice = serviceURL + "emergencybutton/v1/authentication/device-check";
        uploadKTP = serviceURL + "emergencybutton/v1/ktp/upload";
        getKTP = serviceURL +  "emergencybutton/v1/ktp";
        logout = serviceURL +  "emergencybutton/authentication/logout";
        forgot_password = serviceURL +  "emergencybutton/forgot_password";
        resendActivationLink = serviceURL +  "emergencybutton/resend_activation_link";
        profile = serviceURL + "emergencybutton/profil";
        findDevice = serviceURL + "emergencybutton/device/check";
        sendState = serviceURL +  "emergencybutton/device/state";
        file = serviceURL +  "emergencybutton/file";
        upload = serviceURL +  "emergencybutton/file/upload";
        uploadAsuransi = serviceURL +  "emergencybutton/asuransi/upload";
        getDokumen = serviceURL +  "emergencybutton/dokumen";
        getAsuransi = serviceURL +  "emergencybutton/asuransi/get";
        getMasterAsuransi = serviceURL +  "emergencybutton/asuransi/get-list";
        getEditAsuransi = serviceURL + "emergencybutton/asuransi/edit";
        getTelpAlamat = serviceURL +  "emergencybutton/telepon/alamat";
        getHistoryKejadian = serviceURL +  "emergencybutton/laporan_kejadian/list-kejadian";
        getBerita = serviceURL +  "emergencybutton/berita/get-berita";
        getBeritaArtikel = serviceURL +  "emergencybutton/berita/get-berita-artikel";
        getTajuk = serviceURL +  "emergencybutton/berita/get-tajuk";
        getFaskes = serviceURL +  "emergencybutton/laporan_kejadian/list-faskes";
        getPetugas = serviceURL +  "emergencybutton/laporan_kejadian/list-petugas";
        getFaskesBusTayo = serviceURL +  "emergencybutton/bus-tayo/faskes";
        simpanFaskesBusTayo = serviceURL +  "emergencybutton/bus-tayo/request";
        setAlamatUtama = serviceURL +  "emergencybutton/alamat/utama";
        setTeleponUtama = serviceURL +  "emergencybutton/telepon/utama";
        getAlamat = serviceURL +  "emergencybutton/alamat/get";
        findAlamat = serviceURL +  "emergencybutton/alamat/find";
        createAlamat = serviceURL +  "emergencybutton/alamat/create";
        updateAlamat = serviceURL +  "emergencybutton/alamat/update";
        deleteAlamat = serviceURL +  "emergencybutton/alamat/delete";
        deleteAsuransi = serviceURL + "emergencybutton/asuransi/delete";
        getTelepon = serviceURL +  "emergencybutton/telepon/get";
        findTelepon = serviceURL +  "emergencybutton/telepon/find";
        createTelepon = serviceURL +  "emergencybutton/telepon/create";
        updateTelepon = serviceURL +  "emergencybutton/telepon/update";
        deleteTelepon = serviceURL +  "emergencybutton/telepon/delete";
        // Same device/ paths as the declarations, rebuilt on the loaded base.
        updatePosisi = serviceURL + "device/posisi";
        getCovid = serviceURL + "device/get-covid";
        getBumil = serviceURL + "device/get-bumil";
        // All eleven queue endpoints reuse antrianV1 rather than repeating the segment, so
        // changing that field moves every one of them.
        getLayanan = serviceURL + antrianV1 + "layanan-faskes/all";
        getLayananMonthly = serviceURL + antrianV1 + "layanan-faskes/monthly-list";
        getLayananDetail = serviceURL + antrianV1 + "layanan-faskes/jadwal-detail";
        getPendaftaranHistori = serviceURL + antrianV1 + "pendaftaran-layanan/histori-pendaftaran";
        getPendaftaranSchedule = serviceURL + antrianV1 + "pendaftaran-layanan/schedule-pendaftaran";
        pendaftaranCreate = serviceURL + antrianV1 + "pendaftaran-layanan/create";
        pendaftaranReschedule = serviceURL + antrianV1 + "pendaftaran-layanan/reschedule";
        pendaftaranCancel = serviceURL + antrianV1 + "pendaftaran-layanan/cancel";
        pendaftaranAccept = serviceURL + antrianV1 + "pendaftaran-layanan/accept";
        findPasien = serviceURL + antrianV1 + "pasien/check";
        findPasienRujukan = serviceURL + antrianV1 + "pasien/rujukan";
        // First real assignment of the four homecare URLs, all built on homecareV1.
        getLayananHomecare = serviceURL + homecareV1 + "layanan/all";
        getScheduleHomecare = serviceURL + homecareV1 + "pendaftaran/all";
        getHistoryHomecare = serviceURL + homecareV1 + "pendaftaran-layanan/all";
        pendaftaranHomecareCreate = serviceURL +  homecareV1 + "pendaftaran/create";
        // First assignment of the master-data URLs. After it, every endpoint field holds a URL on
        // the loaded base.
        getMasterFaskes = serviceURL + masterV1 + "faskes/all";
        getLayananFaskes = serviceURL + masterV1 + "layanan-faskes/all";
        getStatusHubungan = serviceURL + masterV1 + "hubungan/all";
    }
}
