package callback;

import com.squareup.picasso.Callback;

/**
 * Told when a thumbnail has loaded or failed.
 */
public interface ImageLoadCallback extends Callback {
}
