/*
 * Builds one white TextView for a text sticker and measures it, so the caller learns the size it
 * takes. renderText reads textParam when it runs, so setFormParam must come first for custom sizes
 * to apply.
 */
package poll.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.widget.TextView;

import app.sticker.StickerItem;
import ru.dorsanex.response.TextSticker;
import ui.TextParam;

/**
 * A text laid over a story.
 */
public class TextSticker2 extends StickerItem {
    public static String textTag = "text";
    /**
     * Starts as default sizes, so renderText works even if setFormParam is never called.
     */
    public TextParam textParam = new TextParam();
    /**
     * Null until the first renderText; each call replaces it.
     */
    public TextView textView;

    public TextSticker2(Context context) {
        super(context);
    }

    public void setFormParam(TextParam textParam) {
        this.textParam = textParam;
    }

    /**
     * Shows the text wrapped at width and returns its size, its height at most heightBudget.
     */
    public Point renderText(TextSticker text, int width, int heightBudget) {
        // Drops the previous TextView so repeated calls leave a single child.
        removeAllViews();
        textView = new TextView(getContext());
        textView.setText(text.text);
        textView.setTextColor(Color.WHITE);
        // The product is used as px: textSize 16 with scaleKoef 2.5 gives 40 px text.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textParam.textSize * scaleKoef);
        // Rounded, then applied to all four sides: 4 × 1.5 gives 6 px.
        int padding = Math.round(textParam.padding * scaleKoef);
        textView.setPadding(padding, padding, padding, padding);
        // Width is fixed and height may grow only to heightBudget, so long text wraps and is cut
        // at the budget.
        textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightBudget, MeasureSpec.AT_MOST));
        addView(textView, new LayoutParams(width, textView.getMeasuredHeight()));
        return new Point(width, textView.getMeasuredHeight());
    }
}
