/*
 * Holds an overlay item's positioning and ownership data as public fields with setters. No setter
 * validates its input or triggers a redraw; the only change made to a value is that a null z-index
 * becomes 0.
 */
package app.sticker;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The base of every sticker and interaction laid over a story: its place in the overlay, who it
 * belongs to, its stacking order and its scale.
 */
public class StickerItem extends FrameLayout {
    public int zIndex;
    /**
     * The item's index, read back through getPos.
     */
    public int pos;
    public String appUid;
    public String embedID;
    public String frisbuyPostID;
    /**
     * Multiplier from story units to px; 1 means unscaled. The sticker subclasses multiply their
     * sizes by it.
     */
    public float scaleKoef = 1f;
    public float defaultX, defaultY;
    /**
     * When true, an interaction accepts only one pick. EmojiInteraction ignores every tap after
     * the first.
     */
    public boolean onlyOneSelect;

    public StickerItem(Context context) {
        super(context);
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setAppUid(String appUid) {
        this.appUid = appUid;
    }

    public void setEmbedID(String embedID) {
        this.embedID = embedID;
    }

    /**
     * A missing zIndex stacks as 0.
     */
    public void setZIndex(Integer zIndex) {
        this.zIndex = zIndex == null ? 0 : zIndex;
    }

    public void setFrisbuyPostID(String frisbuyPostID) {
        this.frisbuyPostID = frisbuyPostID;
    }

    public void setScaleKoef(float scaleKoef) {
        this.scaleKoef = scaleKoef;
    }

    public void setDefaultX(float defaultX) {
        this.defaultX = defaultX;
    }

    public void setDefaultY(float defaultY) {
        this.defaultY = defaultY;
    }

    public void setOnlyOneSelect(boolean onlyOneSelect) {
        this.onlyOneSelect = onlyOneSelect;
    }
}
