/*
 * Static helpers shared by the Robolectric tests. waitUntil pumps the paused main looper while
 * real time passes, so both background threads and posted callbacks make progress. shown reads the
 * bitmap an ImageView displays, and png, servePng and url build a local image server whose colour
 * can change per request.
 */
package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** Waiting for the main looper, reading shown bitmaps, and a one-colour PNG server. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, letting the clock go on as it runs (Picasso
     * delivers its results after a short delay); fails after 10 s.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each pass moves the looper clock 10 ms and runs what fell due, then sleeps 10 ms of
            // real time so worker threads can post results. The deadline is wall-clock time, not
            // looper time. A condition that already holds returns after one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not met within 10 s");
            Thread.sleep(10);
        }
    }

    public static Bitmap shown(ImageView view) {
        // Null when no drawable is set or it is not a BitmapDrawable; callers treat null as not
        // loaded yet.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves a 64×64 PNG of the colour the supplier gives at each request, on 127.0.0.1. */
    public static HttpServer servePng(IntSupplier color) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The supplier is asked at each request, so a test can change what later loads return.
            byte[] body = png(64, 64, color.getAsInt());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
