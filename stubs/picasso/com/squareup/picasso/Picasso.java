// Stand-in for the Picasso image loader API, with only the members this library calls.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads images into ImageViews off the main thread, with a memory cache. */
public final class Picasso {

    private static final Picasso INSTANCE = new Picasso();

    final LruCache<String, Bitmap> cache; // final bitmaps, sized in bytes
    final ExecutorService executor;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Map<ImageView, Object> targets = new WeakHashMap<>(); // current request per view

    private Picasso() {
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        cache = new LruCache<String, Bitmap>(Math.max(maxBytes, 1)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        executor = Executors.newFixedThreadPool(3, runnable -> {
            Thread thread = new Thread(runnable, "Picasso-worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Returns the shared instance. */
    public static Picasso get() {
        return INSTANCE;
    }

    /** Drops every memory-cached image of the URL (any size or transformation); null-safe. */
    public void j(String url) {
        String prefix = RequestCreator.urlKey(url);
        for (String key : cache.snapshot().keySet()) {
            if (url != null && key.startsWith(prefix)) {
                cache.remove(key);
            }
        }
    }

    /** Cancels the view's pending request, so that it loads nothing into the view. */
    public void cancelRequest(ImageView view) {
        targets.remove(view);
    }

    /** Starts a request for a drawable resource. */
    public RequestCreator k(int drawableResId) {
        return new RequestCreator(this, null, drawableResId);
    }

    /** Starts a request for an HTTP(S) URL or a "file:" path; throws IllegalArgumentException if null or blank. */
    public RequestCreator m(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("Image URL must not be null or empty.");
        }
        return new RequestCreator(this, url, 0);
    }
}
