package id.ralterel.eb.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The device's clock as the server expects it.
 */
public class Localization {

    public Date getTime() {
        return new Date();
    }

    /* "yyyy-MM-dd HH:mm:ss" */
    public String stringDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /* "HH:mm:ss" */
    public String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(getTime());
    }
}
