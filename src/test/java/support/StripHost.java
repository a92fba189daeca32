/*
 * Base class for the Robolectric view tests. Before each test it starts the story server on a free
 * loopback port over the data directory, points FrisbuyMainView.API_BASE_URL at its /mobile/ path
 * and sets up a fresh Activity; after each test it stops the server and restores
 * SEND_ANALYTIC_TO_SERVER. strip() and loaded() build views in that activity whose listener and
 * overridden callbacks each add one string per call to heard, which the tests then search.
 */
package support;

import android.app.Activity;
import android.view.ViewGroup;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import ru.dorsanex.FrisbuyMainView;
import ru.dorsanex.FrisbuyMainViewListener;
import ru.dorsanex.adapter.ProductListItem;
import server.StoryServer;

/** A host app for the strip: an Activity, the stand-in server on 127.0.0.1, and a listener that records. */
public abstract class StripHost {
    protected StoryServer server;
    protected Activity activity;
    /**
     * A CopyOnWriteArrayList, so entries added from any thread can be read while a test iterates
     * or streams over the list.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<>();

    protected final FrisbuyMainViewListener listener = new FrisbuyMainViewListener() {
        public void clickButton(String clickText, String clickUrl) {
            heard.add("click " + clickText + " " + clickUrl);
        }

        public void onError(String info) {
            heard.add("error " + info);
        }

        public void selectProduct(ProductListItem product, boolean isSelect) {
            heard.add("product " + product.getId() + " " + isSelect);
        }

        public void frisbuyEvent(String event, String category, String embedId, String postId, String[] map) {
            // Only the event name, embed id and post id are kept; an empty post id still leaves a
            // trailing space, as in "event frisbuy_sr_load demo-stories ".
            heard.add("event " + event + " " + embedId + " " + postId);
        }

        public void frisbuyEvent(String event, String category, String embedId, String postId, String[] map,
                                 String clientId, String ostype, String device) {
            heard.add("event+ " + event + " " + ostype);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new StoryServer(0, new File("stubs/server/data"));
        server.start();
        // The field is static, so every view built later in the test talks to this server.
        FrisbuyMainView.API_BASE_URL = "http://127.0.0.1:" + server.port() + "/mobile/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
        // The flag is static and one test switches it off, so it is reset for the next test.
        FrisbuyMainView.SEND_ANALYTIC_TO_SERVER = true;
    }

    /** A strip 150 px high in the activity, for the embed, with API version 1 and the listener. */
    protected FrisbuyMainView strip(String embedId) {
        FrisbuyMainView view = new FrisbuyMainView(activity) {
            @Override
            public void onLoadOk(String listClick) {
                heard.add("loadOk " + listClick);
            }

            @Override
            public void onCloseDialog(String listClick) {
                heard.add("closed " + listClick);
            }

            @Override
            public void onPostView(String id) {
                heard.add("postView " + id);
            }
        };
        view.setEmbedId(embedId);
        view.setVersionAPI("1");
        view.setFrisbuyMainViewListener(listener);
        // The fixed 150 px height is what the thumbnail-height checks in the tests start from.
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        return view;
    }

    /** A strip that has loaded its items and laid out their thumbnails. */
    protected FrisbuyMainView loaded(String embedId, int items) throws InterruptedException {
        FrisbuyMainView view = strip(embedId);
        view.FrisbuyDataInit();
        // items is the expected number of grid children. Waiting for that count means loading and
        // layout have both finished; a wrong count fails after 10 s.
        TestSupport.waitUntil(() -> view.gridView.getChildCount() == items);
        return view;
    }
}
