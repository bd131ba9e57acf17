package id.ralterel.eb.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Sends requests through one Volley queue shared by the whole application (a new application,
 * as each run of the host makes, gets a new queue).
 */
public class HttpRequest {
    static RequestQueue requestQueue;
    private static Context queueContext;

    public HttpRequest(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (HttpRequest.class) {
            if (requestQueue == null || queueContext != appContext) {
                if (requestQueue != null) {
                    requestQueue.stop();
                }
                requestQueue = Volley.newRequestQueue(appContext);
                queueContext = appContext;
            }
        }
    }

    public <T> void addQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
