/*
 * Robolectric tests of how AbstractImageAdapter renders rows. A local HTTP server answers every
 * PNG request with a picture of one colour, read from served at request time, so a test can change
 * what a later load gets. Each test builds an adapter over ImageItems, binds rows with getView and
 * reads the bitmap the row's MyImageView shows. Local colour tiles are read at once; remote loads
 * finish asynchronously and are polled for.
 */
package app.catalog.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.servePng;
import static support.TestSupport.shown;
import static support.TestSupport.url;
import static support.TestSupport.waitUntil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.sun.net.httpserver.HttpServer;
import imaging.BitmapUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.dorsanex.R;
import ru.dorsanex.drawutils.MyImageView;

@RunWith(RobolectricTestRunner.class)
public class AbstractImageAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read on each request through served::get; queuedItemIsLoadedAgain switches it to green to
     * tell a fresh download from a reused picture.
     */
    private final AtomicInteger served = new AtomicInteger(Color.RED);
    private final List<String> selected = new ArrayList<>();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = servePng(served::get);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A 100×100 image in a 120×150 cell, border blue 4 px, as FrisbuyMainView builds it. */
    private AbstractImageAdapter adapter(List<ImageItem> items, String crop, int colorMode) {
        return new AbstractImageAdapter(context, items, true, 120, 150, 100, 100, crop, Color.BLUE, 4,
                true, 30, colorMode) {
            @Override
            public void showPlaceholder() {
            }

            @Override
            public void onItemSelected(String id) {
                selected.add(id);
            }
        };
    }

    private static ImageItem item(String id, String remoteUrl, String localPath) {
        ImageItem item = new ImageItem();
        item.setId(id);
        item.setTitle("Story " + id);
        item.setRemoteUrl(remoteUrl);
        item.setLocalPath(localPath);
        return item;
    }

    /**
     * For local colour tiles the bitmap is set during getView, so it is read straight away.
     */
    private Bitmap bind(AbstractImageAdapter adapter, int position) {
        View row = adapter.getView(position, null, new FrameLayout(context));
        return shown((MyImageView) row.findViewById(R.id.image));
    }

    private Bitmap load(AbstractImageAdapter adapter, int expectedCentre) throws Exception {
        MyImageView image = adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.image);
        // Waits for the full 100 px width and the expected centre colour, so anything shown before
        // the load ends is not mistaken for its result.
        waitUntil(() -> shown(image) != null && shown(image).getWidth() == 100
                && shown(image).getPixel(50, 50) == expectedCentre);
        return shown(image);
    }

    @Test
    public void remoteImageIsCroppedToACircleWithTheBorder() throws Exception {
        ImageItem item = item("1", url(server, "/circle.png"), null);
        item.setBordered(true);
        Bitmap bitmap = load(adapter(List.of(item), "CropCircleTransformation", 0), Color.RED);
        // The corner (1,1) lies outside the circle, so it is transparent; (50,2) lies inside the 4
        // px border at the circle's top, blue when bordered and the picture's red when not.
        assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 2));

        ImageItem plain = item("2", url(server, "/plain.png"), null);
        Bitmap unbordered = load(adapter(List.of(plain), "CropCircleTransformation", 0), Color.RED);
        assertEquals(Color.RED, unbordered.getPixel(50, 2));
    }

    @Test
    public void localColourSpecsDrawSolidAndGradientTiles() {
        Bitmap solid = bind(adapter(List.of(item("1", null, "#00FF00")), null, 0), 0);
        assertEquals(Color.GREEN, solid.getPixel(50, 50));
        assertEquals(0, Color.alpha(solid.getPixel(0, 0)));

        Bitmap gradient = bind(adapter(List.of(item("1", null, "#FF0000,#0000FF")), null, 0), 0);
        // With the TOP_BOTTOM orientation from BackgroundParser, a pixel near the top leans red
        // and one near the bottom leans blue.
        int top = gradient.getPixel(50, 8);
        int bottom = gradient.getPixel(50, 92);
        assertTrue(Color.red(top) > Color.blue(top));
        assertTrue(Color.blue(bottom) > Color.red(bottom));
    }

    @Test
    public void recycledRowKeepsItsColourTileWhenTheEarlierLoadEnds() throws Exception {
        ImageItem remote = item("1", url(server, "/pending.png"), null);
        AbstractImageAdapter adapter = adapter(List.of(remote, item("2", null, "#00FF00")), null, 0);
        View row = adapter.getView(0, null, new FrameLayout(context));
        // The row first shows remote item 1, then is recycled for colour item 2 before that
        // download ends.
        MyImageView image = adapter.getView(1, row, new FrameLayout(context)).findViewById(R.id.image);
        load(adapter(List.of(remote), null, 0), Color.RED); // the row's earlier load has ended too
        // Sleep and idle let any late callback of the first load reach the main looper; the
        // recycled row must still show green.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.GREEN, shown(image).getPixel(50, 50));
    }

    @Test
    public void tapOnARowReportsTheItemId() {
        AbstractImageAdapter adapter = adapter(List.of(item("101_1", null, "#00FF00")), null, 0);
        adapter.getView(0, null, new FrameLayout(context)).performClick();
        // The id is reported as given, media part included, not cut by baseId.
        assertEquals(List.of("101_1"), selected);
        assertEquals("101_1", adapter.selectedId);
    }

    @Test
    public void debugColourModeShowsWhetherTheMediaIsCached() throws Exception {
        String cachedUrl = url(server, "/cached.png");
        // An empty file named by the URL's cache key makes that media count as cached.
        assertTrue(new File(context.getCacheDir(), BitmapUtils.getCacheKey(cachedUrl)).createNewFile());
        ImageItem cached = item("1", null, "#FFFFFF");
        // setPrice and setSubtitle carry the media URLs here, which colour mode 1 looks up.
        cached.setPrice(cachedUrl);
        ImageItem missing = item("2", null, "#FFFFFF");
        missing.setSubtitle(url(server, "/missing.mp4"));
        AbstractImageAdapter adapter = adapter(List.of(cached, missing), null, 1);

        // In colour mode 1 the top border shows green for cached media and red for missing media,
        // and the missing item is marked bordered.
        assertEquals(Color.GREEN, bind(adapter, 0).getPixel(50, 4));
        assertEquals(Color.RED, bind(adapter, 1).getPixel(50, 4));
        assertTrue(missing.isBordered());
    }

    @Test
    public void queuedItemIsLoadedAgain() throws Exception {
        ImageItem item = item("1", url(server, "/queued.png"), null);
        load(adapter(List.of(item), null, 0), Color.RED);

        served.set(Color.GREEN);
        // The second load with the server on green still shows red, so the first picture is
        // reused; setQueued(true) forces a new download and is cleared after it.
        assertEquals(Color.RED, load(adapter(List.of(item), null, 0), Color.RED).getPixel(50, 50));
        item.setQueued(true);
        load(adapter(List.of(item), null, 0), Color.GREEN);
        assertFalse(item.isQueued());
    }
}
