package id.ralterel.eb.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone's launcher does (README: mvn test -Pstart) and
 * prints each screen that shows, with its texts, while the backend stand-in answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Activity activity = Host.launch();
        String shown = "";
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            Host.run(200);
            Activity next = Host.follow(activity);
            if (next != null) {
                activity = next;
            }
            String now = Host.describe(activity);
            if (!now.equals(shown)) {
                System.out.println("SCREEN " + now);
                shown = now;
            }
        }
    }
}
