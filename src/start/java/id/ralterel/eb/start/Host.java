package id.ralterel.eb.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import id.ralterel.eb.R;
import id.ralterel.eb.activity.LoginActivity;

/**
 * The host's part of running the app under Robolectric, as Android does on a phone: the backend
 * stand-in on the address that ebServiceURL names, the content providers that Robolectric does not
 * run, the launcher intent, the main looper turning while answers come back, and the activity that
 * the app starts next.
 */
public final class Host {
    private static BackendServer backend;

    private Host() {
    }

    /** The backend stand-in, started once per run on the port of the ebServiceURL setting. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            String url = RuntimeEnvironment.getApplication().getString(R.string.ebServiceURL);
            backend = BackendServer.start(URI.create(url).getPort());
        }
        return backend;
    }

    /** Starts the app as the launcher does and returns its first activity. */
    public static LoginActivity launch() {
        backend();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Turns the main looper (its clock running 5 times faster) until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Turns the main looper for a while, letting answers arrive. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Starts the activity that the given one asked for, as Android would, or returns null. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fragment that frameContainer shows. */
    public static Fragment screen(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    /** The screen's name and the texts a person sees on it. */
    public static String describe(Activity activity) {
        Fragment fragment = screen(activity);
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        text.append(" / ").append(fragment == null ? "-" : fragment.getClass().getSimpleName()).append(':');
        texts(fragment != null && fragment.getView() != null ? fragment.getView() : activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** Appends the visible texts below the view. */
    public static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
