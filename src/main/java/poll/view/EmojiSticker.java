/*
 * A centred TextView that shows one emoji, sized from the padding passed to bindEmoji.
 */
package poll.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import ru.dorsanex.response.Emoji;

/**
 * One emoji of the animation that plays when an emoji is picked.
 */
public class EmojiSticker extends TextView {

    public EmojiSticker(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /** Shows the emoji with the padding given in px, three times as large as it. */
    public void bindEmoji(Emoji emoji, int padding) {
        setText(emoji.emoji);
        setPadding(padding, padding, padding, padding);
        // The text size is three times the padding, in px. For example, padding 10 gives 30 px
        // text with a 10 px margin on every side.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * 3);
    }
}
