/*
 * Drives a StoryDialog through the FrisbuyMainView strip that StripHost builds against the local
 * story server, checking taps, the auto-advance timer, looping at the end, video skipping, the
 * link and product buttons, the thumbnail strip, preloading and the screen-capture flag. Each test
 * loads an embed with loaded(), opens the dialog at a slide id with open(), then sends touches or
 * advances Robolectric's paused main-looper clock. It reads the shown slide back through slides
 * and current. Slide ids such as 101_1 carry the post id before the underscore (101 in the
 * events), and listener callbacks arrive as strings in heard.
 */
package poll.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.shown;
import static support.TestSupport.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import imaging.BitmapUtils;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.dorsanex.FrisbuyMainView;
import ru.dorsanex.R;
import support.StripHost;

@RunWith(RobolectricTestRunner.class)
public class StoryDialogTest extends StripHost {

    /**
     * idle() runs whatever startDialog queued on the main looper before storyDialog is read, so
     * the returned dialog already shows the requested slide.
     */
    private StoryDialog open(FrisbuyMainView view, String tag) {
        view.startDialog(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return view.storyDialog;
    }

    /**
     * The id of the slide at index current is the one value the tests use to observe navigation.
     */
    private static String shownId(StoryDialog dialog) {
        return dialog.slides.get(dialog.current).getId();
    }

    /**
     * Sends a down/up pair at y = 10, either one pixel inside the right edge or at x = 1; for a
     * media view W px wide that is x = W - 1 or x = 1. Both events carry time 0, so no time passes
     * between press and release.
     */
    private static void tap(StoryDialog dialog, boolean rightHalf) {
        float x = rightHalf ? dialog.mediaView.getWidth() - 1 : 1;
        dialog.mediaView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        dialog.mediaView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * Moves the paused looper's clock forward and runs every delayed callback that falls due, so
     * timer steps are tested without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapsOnTheRightAndLeftHalvesStepBothWays() throws Exception {
        // A right-half tap moves from 101_1 to 102_2 and a left-half tap moves back, so slide
        // order follows the strip's item order.
        StoryDialog dialog = open(loaded("demo-stories", 3), "101_1");
        tap(dialog, true);
        assertEquals("102_2", shownId(dialog));
        tap(dialog, false);
        assertEquals("101_1", shownId(dialog));
    }

    @Test
    public void timerStepsOnStopsOnPauseAndRunsAgainOnResume() throws Exception {
        FrisbuyMainView view = loaded("demo-stories", 3);
        // After FAST_STEP_MS the first slide has moved on. While paused, twice STEP_MS passes with
        // no step, so pausing must cancel the pending step. After resume, one FAST_STEP_MS again
        // steps to 103_3.
        view.setAutoNextTest(true);
        StoryDialog dialog = open(view, "101_1");
        idleFor(StoryDialog.FAST_STEP_MS);
        assertEquals("102_2", shownId(dialog));
        view.FrisbuyPause();
        idleFor(StoryDialog.STEP_MS * 2);
        assertEquals("102_2", shownId(dialog));
        view.FrisbuyResume();
        idleFor(StoryDialog.FAST_STEP_MS);
        assertEquals("103_3", shownId(dialog));
    }

    @Test
    public void theEndClosesTheDialogOrLoopsWithListCycle() throws Exception {
        FrisbuyMainView view = loaded("demo-stories", 3);
        // 103_3 is the last slide, so a forward tap there closes the dialog. Letting time pass
        // with listCycle on must produce no postView for 101, which shows the closed dialog
        // schedules nothing. The later tap reuses dialog rather than open's result, so it relies
        // on the view handing back the same StoryDialog; with looping on, the tap wraps to 101_1.
        StoryDialog dialog = open(view, "103_3");
        tap(dialog, true);
        assertFalse(dialog.isShowing());
        view.setListCycle(true);
        idleFor(StoryDialog.STEP_MS * 2); // no timer runs on a closed dialog
        assertFalse(heard.contains("postView 101"));
        open(view, "103_3");
        tap(dialog, true);
        assertTrue(dialog.isShowing());
        assertEquals("101_1", shownId(dialog));
    }

    @Test
    public void videoPlaysInAVideoViewOrIsSkippedWithScipVideo() throws Exception {
        // 102_2 is the video slide, so its videoView is visible. setScipVideo is set before
        // FrisbuyDataInit, and the wait for two grid children shows the video item is left out of
        // the strip itself; stepping from 101_1 then lands on 103_3.
        StoryDialog dialog = open(loaded("demo-stories", 3), "102_2");
        assertEquals(View.VISIBLE, dialog.videoView.getVisibility());

        FrisbuyMainView skipping = strip("demo-stories");
        skipping.setScipVideo(true);
        skipping.FrisbuyDataInit();
        waitUntil(() -> skipping.gridView.getChildCount() == 2);
        StoryDialog skipped = open(skipping, "101_1");
        tap(skipped, true);
        assertEquals("103_3", shownId(skipped));
    }

    @Test
    public void linkButtonReachesClickButton() throws Exception {
        // The button text and target URL come from post 101. One click reaches both the listener's
        // clickButton and a frisbuy_sr_clicklink event tagged with post 101.
        StoryDialog dialog = open(loaded("demo-stories", 3), "101_1");
        assertEquals("Open", dialog.linkButton.getText().toString());
        dialog.linkButton.performClick();
        assertTrue(heard.contains("click Open https://shop.example/item/101"));
        assertTrue(heard.contains("event frisbuy_sr_clicklink demo-stories 101"));
    }

    @Test
    public void productBuyTapReachesSelectProduct() throws Exception {
        // getView is called on the adapter directly, so the product rows need no layout. Row 0 is
        // labelled Купить and row 1 Перейти. Their clicks reach selectProduct with isSelect false
        // for 501 and true for 502, and across both clicks exactly one clicklink event is
        // recorded.
        StoryDialog dialog = open(loaded("demo-stories", 3), "101_1");
        View offer = dialog.productList.getAdapter().getView(0, null, dialog.productList);
        View other = dialog.productList.getAdapter().getView(1, null, dialog.productList);
        assertEquals("Купить", ((Button) offer.findViewById(R.id.buyButton)).getText().toString());
        assertEquals("Перейти", ((Button) other.findViewById(R.id.buyButton)).getText().toString());
        offer.findViewById(R.id.buyButton).performClick();
        other.findViewById(R.id.buyButton).performClick();
        assertTrue(heard.contains("product 501 false"));
        assertTrue(heard.contains("product 502 true"));
        assertEquals(1, heard.stream().filter(s -> s.startsWith("event frisbuy_sr_clicklink")).count());
    }

    @Test
    public void thumbnailStripShowsOnlyWithImageListShowAndJumpsOnATap() throws Exception {
        // The strip is hidden by default and becomes visible as soon as setImageListShow(true) is
        // called on the open dialog, with no reopen.
        FrisbuyMainView view = loaded("demo-stories", 3);
        StoryDialog dialog = open(view, "101_1");
        assertEquals(View.GONE, dialog.thumbScroll.getVisibility());
        view.setImageListShow(true);
        assertEquals(View.VISIBLE, dialog.thumbScroll.getVisibility());
        assertEquals(3, dialog.slides.size()); // post 105 has no thumbnail, as in the strip
        waitUntil(() -> dialog.thumbStrip.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            View cell = dialog.thumbStrip.getChildAt(i);
            // Every cell is exactly thumbSize wide.
            assertEquals(dialog.thumbSize, cell.getWidth());
            ImageView image = cell.findViewById(R.id.image);
            int channel = i; // the thumbnails are red, blue and green, not the grey placeholder
            waitUntil(() -> {
                Bitmap thumb = shown(image);
                if (thumb == null) return false;
                // rgb is ordered red, blue, green to match the thumbnails' order. The expected
                // channel must beat both others by more than 0x40 (64). For example, a pixel of
                // 255,0,0 passes for i = 0, while a grey placeholder with equal channels never
                // passes.
                int p = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
                int[] rgb = {Color.red(p), Color.blue(p), Color.green(p)};
                return rgb[channel] > Math.max(rgb[(channel + 1) % 3], rgb[(channel + 2) % 3]) + 0x40;
            });
        }
        View third = dialog.thumbStrip.getChildAt(2);
        int[] at = new int[2];
        // Window coordinates are needed because the touch goes to the dialog's window rather than
        // to the cell. The event must land on the third cell's centre for the jump to 103_3.
        third.getLocationInWindow(at);
        float x = at[0] + third.getWidth() / 2f, y = at[1] + third.getHeight() / 2f;
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling that the touch posted before the shown slide is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("103_3", shownId(dialog));
    }

    @Test
    public void preloadedMediaAreCachedAndTheDebugStripShowsThemGreen() throws Exception {
        // With a preload count of 2 and no dialog opened, two media files appear in the cache dir
        // under BitmapUtils.getCacheKey(url) names, while green.png does not. The URLs are built
        // on the server root, not on the /mobile/ API path.
        FrisbuyMainView view = strip("demo-stories");
        view.setDeepLoadingWithoutOpening(2);
        view.setDebug(1);
        view.FrisbuyDataInit();
        File cache = activity.getCacheDir();
        String base = "http://127.0.0.1:" + server.port() + "/";
        waitUntil(() -> new File(cache, BitmapUtils.getCacheKey(base + "videos/clip.mp4")).exists()
                && new File(cache, BitmapUtils.getCacheKey(base + "images/blue.png")).exists());
        assertFalse(new File(cache, BitmapUtils.getCacheKey(base + "images/green.png")).exists());
        // refresh redraws the grid with debug 1. A thumbnail's top row then shows its cache state:
        // green above 0x80 for the cached first item, red for the uncached third.
        view.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView first = view.gridView.getChildAt(0).findViewById(R.id.image);
        ImageView third = view.gridView.getChildAt(2).findViewById(R.id.image);
        waitUntil(() -> shown(first) != null && shown(third) != null);
        Bitmap cached = shown(first);
        Bitmap notCached = shown(third);
        assertTrue(Color.green(cached.getPixel(cached.getWidth() / 2, 1)) > 0x80);
        assertTrue(Color.red(notCached.getPixel(notCached.getWidth() / 2, 1)) > 0x80);
    }

    @Test
    public void screenshotsAreOffWithCubeShowOff() throws Exception {
        // setCubeShow(false) puts FLAG_SECURE on the open dialog's window, which blocks
        // screenshots. setCubeShow(true) clears the flag again while the dialog stays open.
        FrisbuyMainView view = loaded("demo-stories", 3);
        view.setCubeShow(false);
        StoryDialog dialog = open(view, "101_1");
        assertNotEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        view.setCubeShow(true);
        assertEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
