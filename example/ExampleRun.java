/*
 * Runs ExampleActivity through its whole life cycle under Robolectric. It idles the main looper
 * until the strip has items or about five seconds have passed, prints every item, and then pauses,
 * stops and destroys the activity.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.catalog.adapters.ImageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity under Robolectric against a running stories server (-Dserver=its URL) and
 * prints the strip's items. Not one of the tests: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        // Must run before setup(), because onCreate copies serverUrl. Without the property, the
        // activity's default stays.
        ExampleActivity.serverUrl = System.getProperty("server", ExampleActivity.serverUrl);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // At most 500 rounds of idling the main looper and sleeping 10 ms, so about 5 s in all.
        // The loop stops as soon as the strip has any item. The sleep adds real time between the
        // idles.
        for (int i = 0; i < 500 && activity.strip.getImageMainListItems().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (ImageItem item : activity.strip.getImageMainListItems()) {
            // A bordered item is printed as not seen yet, and an unbordered one as seen.
            System.out.println("strip item: " + item.getId() + " '" + item.getTitle() + "' " + item.getThumbUrl()
                    + (item.isBordered() ? " (not seen yet)" : " (seen)"));
        }
        // Drives onPause, onStop and onDestroy, so the strip's pause and close paths run. The
        // final idle then runs whatever they posted to the main looper.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
