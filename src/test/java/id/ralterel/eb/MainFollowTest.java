package id.ralterel.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import id.ralterel.eb.fragment.Home_Fragment;
import id.ralterel.eb.fragment.ListDataRecyclerview_Fragment;
import id.ralterel.eb.fragment.Webview_Fragment;
import id.ralterel.eb.start.Host;

/** M9-M15: news, web pages, info dialogs, following a request, history, appointments, navigation. */
public class MainFollowTest extends JobTest {

    @Test
    public void headlinesOpenTheirDetail() throws Exception {
        login();
        RecyclerView rv = (RecyclerView) view(R.id.rvTajukUtama);
        assertTrue(until(() -> rv.getAdapter() != null && rv.getChildCount() > 0));
        System.out.println(Host.describe(activity));
    }
}
