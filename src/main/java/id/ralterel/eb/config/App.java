package id.ralterel.eb.config;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * App-wide constants and the language of the device, sent with every request.
 */
public class App {
    /* Request codes of the image pickers; startActivityForResult from a fragment takes 16 bits. */
    public static final int REQUEST_CODE_UPLOAD_KTP = 1001;
    public static final int REQUEST_CODE_UPLOAD_GAMBAR = 1002;
    /* Broadcast action of a picked time slot, received by Jadwal_Operasional_Fragment. */
    public static final String daftarAntrian = "daftarAntrian";

    Locale locale = Locale.getDefault();

    /**
     * Takes the language from the context's configuration.
     */
    public void setSite(Context context) {
        Locale current = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        if (current != null) {
            locale = current;
        }
    }

    /* e.g. "in" or "en" */
    public String getLanguageShort() {
        return locale.getLanguage();
    }

    /* e.g. "Indonesian" or "English" */
    public String getLanguageFull() {
        return locale.getDisplayLanguage(Locale.ENGLISH);
    }
}
