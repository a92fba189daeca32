/*
 * A shared supertype with no behaviour of its own, so question and emoji interactions can be
 * treated alike.
 */
package app.sticker;

import android.content.Context;

/**
 * The base of the interactions laid over a story that the user answers: questions and emoji reactions.
 */
public class InteractionView extends StickerItem {

    public InteractionView(Context context) {
        super(context);
    }
}
