/*
 * Ties initWidth to the sticker's scale: every setScaleKoef also stores the new scale there. A
 * poll's px per unit therefore always follows the current scale.
 */
package app.sticker;

import android.content.Context;

/**
 * The base of a poll: its scale in px per poll unit (initWidth), whether results show once
 * answered, and whether it has been answered.
 */
public abstract class PollBaseView extends StickerItem {
    public float initWidth = 1f;
    public boolean showPercent = true;
    /**
     * Starts false; nothing in this class sets it.
     */
    public boolean answered;

    public PollBaseView(Context context) {
        super(context);
    }

    @Override
    public void setScaleKoef(float scaleKoef) {
        super.setScaleKoef(scaleKoef);
        this.initWidth = scaleKoef;
    }
}
