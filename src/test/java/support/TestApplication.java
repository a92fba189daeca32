/*
 * Runs in Application.onCreate so the provider exists before any test activity loads an image.
 */
package support;

import android.app.Application;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.Robolectric;

/**
 * The host app's Application under Robolectric. An app's merged manifest carries Picasso's provider,
 * which hands Picasso its context; Robolectric creates no provider, so this one does.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }
}
