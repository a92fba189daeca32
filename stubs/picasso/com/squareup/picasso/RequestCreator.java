// Stand-in for the Picasso image loader API, with only the members this library calls.
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Describes one image request; configure it with the chainable methods, then load it. */
public final class RequestCreator {

    private static final int TIMEOUT_MS = 10_000;

    private final Picasso picasso;
    private final String url;
    private final int resId;
    private final List<Transformation> transformations = new ArrayList<>();
    private int placeholderResId;
    private int errorResId;
    private int targetWidth;
    private int targetHeight;
    private boolean centerCrop;

    RequestCreator(Picasso picasso, String url, int resId) {
        this.picasso = picasso;
        this.url = url;
        this.resId = resId;
    }

    static String urlKey(String url) {
        return "url:" + url + "\n";
    }

    /** Sets the drawable shown while the image loads. */
    public RequestCreator h(int placeholderResId) {
        this.placeholderResId = placeholderResId;
        return this;
    }

    /** Sets the drawable shown if the load fails. */
    public RequestCreator d(int errorResId) {
        this.errorResId = errorResId;
        return this;
    }

    /** Resizes the image to {@code w} x {@code h} pixels (ignored unless both are positive). */
    public RequestCreator i(int w, int h) {
        targetWidth = w;
        targetHeight = h;
        return this;
    }

    /** Scales the image to cover the resize target, then crops its middle to exactly that size. */
    public RequestCreator a() {
        centerCrop = true;
        return this;
    }

    /** Adds a transformation; transformations are applied in the order they were added. */
    public RequestCreator j(Transformation t) {
        transformations.add(t);
        return this;
    }

    /** Loads the image into {@code target}. Call on the main thread. */
    public void f(ImageView target) {
        g(target, null);
    }

    /** Loads the image into {@code target}, reporting to {@code callback} (may be null). */
    public void g(final ImageView target, final Callback callback) {
        final Object token = new Object();
        picasso.targets.put(target, token);
        final String key = cacheKey();
        Bitmap cached = picasso.cache.get(key);
        if (cached != null) {
            deliver(target, callback, cached, null);
            return;
        }
        if (placeholderResId != 0) {
            target.setImageResource(placeholderResId);
        }
        final Context context = target.getContext();
        final BiConsumer<Bitmap, Exception> finish = (bitmap, e) -> picasso.mainHandler.post(() -> {
            if (picasso.targets.get(target) == token) { // else a newer request owns the view
                deliver(target, callback, bitmap, e);
            }
        });
        picasso.executor.execute(() -> {
            try {
                Bitmap bitmap = resize(decode(context));
                for (Transformation t : transformations) {
                    bitmap = t.transform(bitmap);
                }
                picasso.cache.put(key, bitmap); // throws on a null bitmap
                finish.accept(bitmap, null);
            } catch (Exception | OutOfMemoryError t) {
                finish.accept(null, t instanceof Exception ? (Exception) t : new IOException(t));
            }
        });
    }

    private void deliver(ImageView target, Callback callback, Bitmap bitmap, Exception e) {
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
        } else if (errorResId != 0) {
            target.setImageResource(errorResId);
        }
        if (callback != null && bitmap != null) {
            callback.onSuccess();
        } else if (callback != null) {
            callback.onError(e);
        }
    }

    private String cacheKey() {
        StringBuilder key = new StringBuilder(url != null ? urlKey(url) : "res:" + resId + "\n");
        key.append(targetWidth).append('x').append(targetHeight).append(centerCrop ? " crop" : "");
        for (Transformation t : transformations) {
            key.append('\n').append(t.key());
        }
        return key.toString();
    }

    private Bitmap decode(Context context) throws IOException {
        Bitmap bitmap = url == null ? BitmapFactory.decodeResource(context.getResources(), resId)
                : url.startsWith("file:") ? BitmapFactory.decodeFile(url.substring(5)) : download();
        Drawable drawable = bitmap == null && url == null ? context.getDrawable(resId) : null;
        if (drawable != null) { // e.g. a vector drawable: draw it into a bitmap
            boolean sized = drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
            int w = sized ? drawable.getIntrinsicWidth() : targetWidth;
            int h = sized ? drawable.getIntrinsicHeight() : targetHeight;
            if (w > 0 && h > 0) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(new Canvas(bitmap));
            }
        }
        if (bitmap == null) {
            throw new IOException("Could not decode " + (url != null ? url : "resource " + resId));
        }
        return bitmap;
    }

    private Bitmap download() throws IOException {
        URL current = new URL(url);
        for (int hops = 0; ; hops++) {
            HttpURLConnection http = (HttpURLConnection) current.openConnection();
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            try { // same-protocol redirects are followed by the connection, the rest here
                int code = http.getResponseCode();
                String location = http.getHeaderField("Location");
                if (code / 100 == 3 && location != null && hops < 5) {
                    current = new URL(current, location);
                } else if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + current);
                } else {
                    try (InputStream in = http.getInputStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                }
            } finally {
                http.disconnect();
            }
        }
    }

    private Bitmap resize(Bitmap source) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return source;
        }
        if (!centerCrop) {
            return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        }
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        float scale = Math.max((float) targetWidth / srcW, (float) targetHeight / srcH);
        int cropW = Math.min(srcW, Math.round(targetWidth / scale));
        int cropH = Math.min(srcH, Math.round(targetHeight / scale));
        int left = (srcW - cropW) / 2;
        int top = (srcH - cropH) / 2;
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, new Rect(left, top, left + cropW, top + cropH),
                new RectF(0, 0, targetWidth, targetHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
