/*
 * Builds a horizontal row of equal-width emoji cells, each tagged with its emoji id, and keeps the
 * picked id in selectedId. A tap calls onEmojiSelected, which records the pick and repaints every
 * cell's background by comparing tags. A re-render repaints from selectedId, so the pick survives
 * updateInteraction. With onlyOneSelect, every tap after the first is ignored.
 */
package poll.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sticker.InteractionView;
import ru.dorsanex.response.Emoji;
import ru.dorsanex.response.Interaction;
import ui.EmojiParam;
import utils.StringUtils;

/**
 * An emoji reaction over a story: a row of the interaction's emojis; a tap picks one, once only
 * with onlyOneSelect.
 */
public class EmojiInteraction extends InteractionView {
    public static String emojiTag = "emoji";
    public EmojiParam emojiParam = new EmojiParam();
    /**
     * Background colour that marks the picked cell.
     */
    private static final int SELECTED = 0x66FFFFFF;
    /**
     * Null until the first pick.
     */
    public String selectedId;
    public LinearLayout row;
    public int rowWidth, rowHeight;

    public EmojiInteraction(Context context) {
        super(context);
    }

    public void setEmojiFormParam(EmojiParam emojiParam) {
        this.emojiParam = emojiParam;
    }

    /** Lays the emojis out in a row of cells height px high and returns its height. */
    public int renderInteraction(Interaction interaction, int width, int height) {
        rowWidth = width;
        rowHeight = height;
        removeAllViews();
        row = new LinearLayout(getContext());
        for (Emoji emoji : interaction.emojis) {
            TextView cell = new TextView(getContext());
            cell.setText(emoji.emoji);
            cell.setGravity(Gravity.CENTER);
            // Text size in px is a fraction of the cell height. For example, height 80 with
            // emojiScale 0.5 gives 40 px.
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * emojiParam.emojiScale);
            cell.setTag(emoji.id);
            cell.setBackgroundColor(StringUtils.isEqual(emoji.id, selectedId) ? SELECTED : Color.TRANSPARENT);
            cell.setOnClickListener(v -> {
                // The check runs at tap time, so a pick made after rendering still blocks later
                // taps.
                if (!onlyOneSelect || selectedId == null) onEmojiSelected(emoji.id, emoji);
            });
            // Zero width with weight 1 splits the row evenly among the emojis.
            row.addView(cell, new LinearLayout.LayoutParams(0, height, 1f));
        }
        addView(row, new LayoutParams(width, height));
        // The row is exactly one cell high, so the height passed in is returned unchanged.
        return height;
    }

    /** Marks the picked emoji. */
    public void onEmojiSelected(String emojiID, Emoji out) {
        selectedId = emojiID;
        // Cells are matched by the tag set at render time. emojiID is dereferenced here, so it
        // must be non-null.
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setBackgroundColor(emojiID.equals(row.getChildAt(i).getTag()) ? SELECTED : Color.TRANSPARENT);
        }
    }

    /** Shows the interaction's emojis again, keeping the pick. */
    public void updateInteraction(Interaction interaction) {
        // Reuses the last width and height. Unless renderInteraction has run first, both are 0.
        renderInteraction(interaction, rowWidth, rowHeight);
    }
}
