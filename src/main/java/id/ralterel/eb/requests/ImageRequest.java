/*
 * Gives out one Volley ImageLoader bound to HttpRequest's static queue, with decoded bitmaps
 * cached in memory by URL. getInstance first constructs an HttpRequest so that the queue exists
 * for the current application. It then rebuilds the loader when the queue it captured is no longer
 * the current one.
 */
package id.ralterel.eb.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * A Volley ImageLoader over HttpRequest's queue, with a small in-memory cache of decoded images.
 */
public class ImageRequest {
    private static ImageRequest instance;
    private final ImageLoader imageLoader;
    private final RequestQueue queue = HttpRequest.requestQueue;

    private ImageRequest() {
        // An LruCache without a sizeOf override counts entries, so it holds at most 20 bitmaps and
        // drops the least recently used first.
        LruCache<String, Bitmap> cache = new LruCache<>(20);
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Built again when HttpRequest's queue has been replaced.
     */
    public static synchronized ImageRequest getInstance(Context context) {
        new HttpRequest(context);
        if (instance == null || instance.queue != HttpRequest.requestQueue) {
            instance = new ImageRequest();
        }
        return instance;
    }

    public ImageLoader loadImage() {
        return imageLoader;
    }
}
