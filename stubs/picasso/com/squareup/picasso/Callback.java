// Stand-in for the Picasso image loader API, with only the members this library calls.
package com.squareup.picasso;

/** Receives the outcome of a load into an ImageView, on the main thread. */
public interface Callback {

    /** Called once the image has been set on the target view. */
    void onSuccess();

    /** Called when loading, decoding or transforming the image failed, with the cause. */
    void onError(Exception e);
}
