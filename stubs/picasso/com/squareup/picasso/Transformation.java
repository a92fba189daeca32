// Stand-in for the Picasso image loader API, with only the members this library calls.
package com.squareup.picasso;

import android.graphics.Bitmap;

/** Changes a loaded bitmap before it is cached and shown. */
public interface Transformation {

    /** Returns the transformed bitmap (may be {@code source} itself). */
    Bitmap transform(Bitmap source);

    /** Returns a key unique to this transformation and its settings, used in the cache key. */
    String key();
}
