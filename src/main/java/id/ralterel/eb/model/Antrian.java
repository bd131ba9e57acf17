package id.ralterel.eb.model;

/**
 * A clinic booking (pendaftaran layanan) and the meaning of its status_pendaftaran codes.
 */
public class Antrian {

    /**
     * The label of a booking status; "-" for an unknown code. "10" is a booking whose day has come
     * and whose attendance the patient has still to confirm (Home_Fragment asks).
     */
    public static String getStatus(String status) {
        if (status == null) {
            return "-";
        }
        switch (status) {
            case "0":
                return "Dibatalkan";
            case "1":
                return "Dijadwalkan";
            case "2":
                return "Menunggu Verifikasi";
            case "3":
                return "Menunggu Dilayani";
            case "4":
                return "Sedang Dilayani";
            case "5":
                return "Selesai Dilayani";
            case "6":
                return "Menunggu Farmasi";
            case "7":
                return "Obat Sedang Dibuat";
            case "9":
                return "Dijadwalkan Ulang";
            case "10":
                return "Menunggu Konfirmasi Kedatangan";
            default:
                return "-";
        }
    }
}
