/*
 * Checks FrisbuyMainView end to end against the local story server. It covers XML and setter
 * settings, loading stories and highlights into the thumbnail grid, load errors and retries,
 * opening and closing the StoryDialog with click bookkeeping, analytics events, the per-embed
 * device code, the stories request's query string, and CacheStore defaults. Tests build views with
 * StripHost.strip or loaded, call FrisbuyDataInit and pump the main looper with waitUntil until
 * the grid or dialog reaches the expected state. Server effects are read from server.requests
 * (method plus raw path and query, in arrival order) and server.analytics; callbacks are read from
 * heard.
 */
package ru.dorsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.shown;
import static support.TestSupport.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import app.catalog.adapters.ImageItem;
import display.DimenUtils;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import prefs.PrefsLoader;
import ru.dorsanex.json.SendJsonAnalytics;
import support.StripHost;
import utils.AnalyticsThread;
import utils.CacheStore;

@RunWith(RobolectricTestRunner.class)
public class FrisbuyMainViewTest extends StripHost {

    @Test
    public void settingsComeFromXmlAndFromTheSetters() {
        // Attributes are given as strings, as layout XML would give them. itemWeightDp and
        // deepLoadingAfterOpening are not set, so the 100 and 10 checked below are the view's
        // defaults.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.embedId, "demo-stories")
                .addAttribute(R.attr.versionAPI, "2").addAttribute(R.attr.itemHeightDp, "80")
                .addAttribute(R.attr.listCycle, "true").addAttribute(R.attr.fillType, "color")
                .addAttribute(R.attr.cubeShow, "false").build();
        FrisbuyMainView view = new FrisbuyMainView(activity, attrs);
        assertEquals("demo-stories", view.getEmbedId());
        assertEquals("2", view.getVersionAPI());
        assertEquals(Integer.valueOf(80), view.getItemHeightDp());
        assertEquals(Integer.valueOf(100), view.getItemWeightDp());
        assertTrue(view.isListCycle());
        assertEquals("color", view.getFillType());
        assertFalse(view.isCubeShow());
        assertEquals(Integer.valueOf(10), view.getDeepLoadingAfterOpening());

        // These setters take effect at once in the existing storyDialog: the loop flag, the
        // preload count, and the embed id as its cache key.
        view.setListCycle(false);
        view.setDeepLoadingWithoutOpening(5);
        view.setEmbedId("other");
        assertFalse(view.storyDialog.loopEnabled);
        assertEquals(5, view.storyDialog.preloadCount);
        assertEquals("other", view.storyDialog.getCacheKey());
    }

    @Test
    public void storiesLoadOneBorderedItemPerPublishedPost() throws Exception {
        // demo-stories yields three items. Item 0's id is 101_1, and the third item starts
        // bordered, a state that opening an item clears (see openAndClose).
        FrisbuyMainView view = loaded("demo-stories", 3);
        List<ImageItem> items = view.getImageMainListItems();
        assertEquals("101_1", items.get(0).getId());
        assertEquals("Video story", items.get(1).getTitle());
        assertTrue(items.get(2).isBordered());
        // Request 0 is the widget lookup for the embed.
        assertTrue(server.requests.get(0).startsWith("GET /mobile/v1/widget?embed_id=demo-stories"));
        waitUntil(() -> view.progressBar.getVisibility() == View.GONE);
        // Nothing has been opened yet, so the click list passed to onLoadOk is just the embed id
        // and a comma.
        assertTrue(heard.contains("loadOk demo-stories,"));
        ImageView thumb = view.gridView.getChildAt(0).findViewById(R.id.image);
        waitUntil(() -> shown(thumb) != null);
        Bitmap bitmap = shown(thumb);
        int border = bitmap.getPixel(bitmap.getWidth() / 2, 1); // the blue 1 px border over the red image
        assertTrue(Color.blue(border) > Color.red(border));
        assertEquals(0xFFE53935, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        // the image leaves room for the caption's height below it
        assertEquals(150 - DimenUtils.measureText(activity, "Video story", 16, 100).getHeight(), bitmap.getHeight());
    }

    @Test
    public void highlightsLoadOneItemPerAlbumWithPosts() throws Exception {
        // Highlights use a second request, to stories/highlights/albums, after the widget lookup;
        // the items are albums with ids such as a2 and album titles.
        FrisbuyMainView view = loaded("demo-highlights", 2);
        assertEquals("a2", view.getImageMainListItems().get(1).getId());
        assertEquals("Album two", view.getImageMainListItems().get(1).getTitle());
        // an album without a cover shows the first album's first media
        assertTrue(view.getImageMainListItems().get(1).getRemoteUrl().endsWith("/images/red.png"));
        assertTrue(server.requests.get(1).startsWith("GET /mobile/v1/stories/highlights/albums?embed_id=demo-highlights"));
    }

    @Test
    public void failedLoadShowsTheErrorAndLoadsAgain() throws Exception {
        // An unknown embed gets a failed widget lookup, which reaches onError with a message
        // starting NET:. Advancing the looper 10 s brings an automatic retry, and a click on the
        // error image asks again. Each retry shows up as a new server request, so the count is
        // taken before each wait.
        FrisbuyMainView view = strip("unknown");
        view.FrisbuyDataInit();
        waitUntil(() -> view.errorImage.getVisibility() == View.VISIBLE);
        assertTrue(heard.stream().anyMatch(s -> s.startsWith("error NET: Ошибка в запросе")));
        int before = server.requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> server.requests.size() > before);
        int afterRetry = server.requests.size();
        view.errorImage.performClick();
        waitUntil(() -> server.requests.size() > afterRetry);

        // Port 1 on loopback normally has no listener, so the connection fails, and with debug 1
        // the info text shows the no-internet message. API_BASE_URL is static, and startServer
        // sets it again before each test.
        FrisbuyMainView.API_BASE_URL = "http://127.0.0.1:1/";
        FrisbuyMainView offline = strip("demo-stories");
        offline.setDebug(1);
        offline.FrisbuyDataInit();
        waitUntil(() -> offline.infoText.getVisibility() == View.VISIBLE);
        assertTrue(offline.infoText.getText().toString().contains("нет интернета"));
    }

    /**
     * Opens the first grid item with a click and checks that the dialog is the latest one and
     * spans the screen width. onPostView and the viewpost event must carry
     * slides.get(0).getCachePath(). After closing, listClick reads embed,id and mapClick is true
     * only for the opened item's display URL. The item loses its border, so the redrawn
     * thumbnail's top row shows the image colour instead of the border.
     */
    private void openAndClose(String embedId, int items, String expectedClicks) throws Exception {
        FrisbuyMainView view = loaded(embedId, items);
        view.gridView.getChildAt(0).performClick();
        assertSame(view.storyDialog, ShadowDialog.getLatestDialog());
        assertTrue(view.storyDialog.isShowing());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels,
                view.storyDialog.getWindow().getAttributes().width);
        String postId = view.storyDialog.slides.get(0).getCachePath();
        assertTrue(heard.contains("postView " + postId));
        assertTrue(heard.contains("event frisbuy_sr_viewpost " + embedId + " " + postId));

        view.storyDialog.closeView.performClick();
        assertFalse(view.storyDialog.isShowing());
        assertTrue(heard.contains("closed " + expectedClicks));
        assertEquals(expectedClicks, view.getListClick());
        Map<String, Boolean> clicks = view.getMapClick();
        assertTrue(clicks.get(view.getImageMainListItems().get(0).getDisplayUrl()));
        assertFalse(clicks.get(view.getImageMainListItems().get(1).getDisplayUrl()));
        assertFalse(view.getImageMainListItems().get(0).isBordered());
        shadowOf(Looper.getMainLooper()).idle();
        ImageView thumb = view.gridView.getChildAt(0).findViewById(R.id.image);
        waitUntil(() -> shown(thumb) != null && shown(thumb).getPixel(shown(thumb).getWidth() / 2, 1) == 0xFFE53935);
    }

    @Test
    public void tapOnAThumbnailOpensTheStoryAndClosingReportsTheClicks() throws Exception {
        // For stories the reported id is post 101; for highlights it is the album id a1.
        openAndClose("demo-stories", 3, "demo-stories,101");
        openAndClose("demo-highlights", 2, "demo-highlights,a1");
    }

    @Test
    public void closingReadsTheClicksOfEachItemAlone() throws Exception {
        // the first album has no id and no thumbnail, so its click state can't be read
        FrisbuyMainView view = loaded("demo-albums", 2);
        // Opening and closing the second album reports only b2, and mapClick gets an entry under
        // b2; the first album's missing id and thumbnail must not break the close.
        view.gridView.getChildAt(1).performClick();
        view.storyDialog.closeView.performClick();
        assertTrue(heard.contains("closed demo-albums,b2"));
        assertTrue(view.getMapClick().get("b2"));
    }

    @Test
    public void initAndStartDialogLoadsAndOpensAtTheTag() throws Exception {
        FrisbuyMainView view = strip("demo-stories");
        // The strip has not loaded yet; initAndStartDialog loads and then opens at the tag, so the
        // test only waits for the dialog to show.
        view.initAndStartDialog("103_3");
        waitUntil(() -> view.storyDialog.isShowing());
        assertEquals("103_3", view.storyDialog.slides.get(view.storyDialog.current).getId());
    }

    @Test
    public void loadEventReachesTheListenerAndTheServer() throws Exception {
        // One load sends the short frisbuyEvent with an empty post id, the long form with ostype
        // Android, and the event JSON to the analytics endpoint.
        loaded("demo-stories", 3);
        assertTrue(heard.contains("event frisbuy_sr_load demo-stories "));
        assertTrue(heard.contains("event+ frisbuy_sr_load Android"));
        waitUntil(() -> !server.analytics.isEmpty());
        assertTrue(server.analytics.get(0).contains("\"eventName\":\"frisbuy_sr_load\""));

        // Used directly, AnalyticsThread calls onSent after start and send, with the uid the
        // server returned, a 36-character UUID string.
        List<String> uids = new CopyOnWriteArrayList<>();
        AnalyticsThread thread = new AnalyticsThread(activity, new AnalyticsThread.AnalyticsListener() {
            public void onError(SendJsonAnalytics json, String errMsg) {
            }

            public void onSent(SendJsonAnalytics json, String uid) {
                uids.add(uid);
            }
        });
        thread.start();
        thread.send(new SendJsonAnalytics());
        waitUntil(() -> uids.size() == 1 && uids.get(0).length() == 36);

        server.analytics.clear();
        // With SEND_ANALYTIC_TO_SERVER false, the listener still hears the load event but nothing
        // reaches the server. The 300 ms sleep gives a background send time to appear if one were
        // made. stopServer restores the static flag.
        FrisbuyMainView.SEND_ANALYTIC_TO_SERVER = false;
        heard.clear();
        loaded("demo-highlights", 2);
        assertTrue(heard.contains("event frisbuy_sr_load demo-highlights "));
        Thread.sleep(300);
        assertTrue(server.analytics.isEmpty());
    }

    @Test
    public void deviceCodeIsMadeOncePerEmbed() {
        // The first FrisbuyDataInit for an embed makes the device code and stores it with
        // CacheStore under LOGGED_IN_CODE_KEY. A later strip for the same embed reads the stored
        // code back, while a different embed gets its own.
        FrisbuyMainView first = strip("demo-stories");
        first.FrisbuyDataInit();
        String code = first.getLoggedInCode();
        assertEquals(code, CacheStore.readProperty(activity, "demo-stories", PrefsLoader.LOGGED_IN_CODE_KEY));
        FrisbuyMainView again = strip("demo-stories");
        again.FrisbuyDataInit();
        assertEquals(code, again.getLoggedInCode());
        FrisbuyMainView other = strip("demo-highlights");
        other.FrisbuyDataInit();
        assertNotEquals(code, other.getLoggedInCode());
    }

    @Test
    public void storiesRequestCarriesTheEncodedUserValues() throws Exception {
        // Values are form-encoded in the query. A space becomes +, + becomes %2B, @ becomes %40,
        // and Cyrillic letters become UTF-8 percent-escapes. The parameter order is fixed, with
        // album_count=100 and v=0.1. Request 1 is the stories call, after the widget lookup at
        // index 0.
        FrisbuyMainView view = strip("demo-stories");
        view.setRegionSeed("north west");
        view.setLoggedInId("u 1");
        view.setLoggedInName("Анна");
        view.setLoggedInEmail("a+b@c.d");
        view.setloggedInPhone("+7 900");
        view.FrisbuyDataInit();
        waitUntil(() -> server.requests.size() > 1);
        assertEquals("GET /mobile/v1/stories?embed_id=demo-stories&album_count=100&region_seed=north+west"
                + "&logged_in_code=" + view.getLoggedInCode() + "&logged_in_id=u+1"
                + "&logged_in_name=%D0%90%D0%BD%D0%BD%D0%B0&logged_in_email=a%2Bb%40c.d"
                + "&logged_in_phone=%2B7+900&v=0.1", server.requests.get(1));
    }

    @Test
    public void unseenPostReadsAsNotClicked() {
        // A post that was never stored reads back as an entry with zero click and refresh, not
        // null, while an unknown property reads as null.
        strip("demo-stories");
        CacheStore.CacheEntry entry = CacheStore.readPostClick(activity, "demo-stories", "no-such-post");
        assertEquals(0, entry.click);
        assertEquals(0, entry.refresh);
        assertNull(CacheStore.readProperty(activity, "demo-stories", "no-such-name"));
    }
}
