/*
 * Shows how a host embeds the stories strip. onCreate sets the shared server URL, configures the
 * strip, attaches a listener that only prints each callback, adds the strip as the content view
 * and then starts loading its data. The life-cycle overrides forward resume, pause and destroy to
 * the strip. The strip is resumed after super.onResume, but paused and closed before the
 * activity's own super calls.
 */
import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.Arrays;

import ru.dorsanex.FrisbuyMainView;
import ru.dorsanex.FrisbuyMainViewListener;
import ru.dorsanex.adapter.ProductListItem;

/**
 * A host app's part: it puts the strip in its layout with its settings, points it at the stories
 * server, prints what the listener hears, and passes its life cycle on to the strip.
 */
public class ExampleActivity extends Activity {
    /**
     * Static and mutable so a runner can replace it. onCreate copies it into
     * FrisbuyMainView.API_BASE_URL, so it must be set before the activity is created.
     */
    public static String serverUrl = "http://127.0.0.1:8080/";
    /**
     * Public so code outside the activity can read the strip's items.
     */
    public FrisbuyMainView strip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the strip is built. API_BASE_URL is a static field, so this value applies to
        // every FrisbuyMainView in the process.
        FrisbuyMainView.API_BASE_URL = serverUrl;
        strip = new FrisbuyMainView(this);
        strip.setEmbedId("demo-stories");
        strip.setVersionAPI("1");
        strip.setTypeCrope("CropCircleTransformation");
        strip.setListCycle(true);
        strip.setFrisbuyMainViewListener(new FrisbuyMainViewListener() {
            public void clickButton(String clickText, String clickUrl) {
                System.out.println("listener: clickButton " + clickText + " " + clickUrl);
            }

            public void onError(String info) {
                System.out.println("listener: onError " + info);
            }

            public void selectProduct(ProductListItem product, boolean isSelect) {
                System.out.println("listener: selectProduct " + product.getTitle() + " " + isSelect);
            }

            public void frisbuyEvent(String event, String category, String embedId, String postId, String[] map) {
                System.out.println("listener: frisbuyEvent " + event + " " + category + " " + embedId + " " + postId
                        + " " + Arrays.toString(map));
            }

            // The longer overload also carries the client id, OS type and device. This handler
            // prints only those extras with the event name.
            public void frisbuyEvent(String event, String category, String embedId, String postId, String[] map,
                                     String clientId, String ostype, String device) {
                System.out.println("listener: frisbuyEvent " + event + " client " + clientId + " " + ostype + " " + device);
            }
        });
        // Full width and a fixed height of 300 px.
        setContentView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // Called last, so the settings and the listener set above are already in place when
        // loading starts.
        strip.FrisbuyDataInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        strip.FrisbuyResume();
    }

    @Override
    protected void onPause() {
        // The strip is paused before super.onPause, the reverse of the order in onResume.
        strip.FrisbuyPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The strip is closed before the activity itself is torn down.
        strip.FrisbuyClose();
        super.onDestroy();
    }
}
