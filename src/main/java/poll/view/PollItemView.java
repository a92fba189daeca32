/*
 * Draws one poll answer row by painting its whole look into a bitmap and setting it on the image
 * view inflated from poll_item. Every dispatchDraw rebuilds that bitmap. It fills the background
 * and wraps the title into lines using an average letter width. When percentages are shown it also
 * draws a percent label, a bar whose width follows multPercent, and a white copy of the text
 * clipped to the bar, then rounds the corners. bindPoll loads data and hides percentages,
 * setPercentState turns them on with a target value, and taps on the image reach onPollSelected
 * only while percentages are hidden.
 */
package poll.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import ru.dorsanex.R;
import ru.dorsanex.response.Poll;
import ui.FormParams;
import utils.StringUtils;

/**
 * Declared abstract, so rows are created through subclasses such as the anonymous one PollListView
 * builds, which extends onPollSelected to register the vote.
 */
public abstract class PollItemView extends RelativeLayout {

    /**
     * These defaults stay in place whenever bindPoll receives a Poll whose matching field is null.
     */
    public String pollId = "";
    public String title = "";
    public int count = 0;
    public boolean selected = false;
    public ImageView imageView;
    public boolean showPercent = false;
    /**
     * A negative percent means no result is known, and drawBarBitmap then draws no percent label.
     */
    public int percent = -1;
    /**
     * Written by the animation thread in PollListView and read while drawing on the UI thread. It
     * stays -1 until an animation step or setMultPercent sets it, and while it is 0 or more the
     * label shows it instead of percent.
     */
    public volatile int multPercent = -1;
    /**
     * Scale factor multiplied into every FormParams size used here: text offset, both font sizes
     * and the corner radius.
     */
    public float initWidthParam = 3;
    public FormParams formParam = new FormParams();
    /**
     * When null the progress bar is painted black.
     */
    public Integer progressBackgroundColor;

    public PollItemView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Must run before any drawing, because drawBarBitmap reads imageView, which is only set here.
     */
    public final void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.poll_item, this);
        this.count = 0;
        this.percent = -1;

        this.imageView = findViewById(R.id.pollImage);

        this.imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once percentages are shown, taps are ignored, so a row that already shows
                // results cannot send another selection.
                if (!isShowPercent(PollItemView.this)) {
                    onPollSelected(getPollIdOf(PollItemView.this));
                }
            }
        });
    }

    // Рисует строку заголовка; показываются не более двух строк
    public final void drawTitleLine(Canvas canvas, String line, int i, float offsetX, float fontSize, int count, Paint paint) {
        // With more than two wrapped lines, the second line gets "..." and the bands are laid out
        // as if there were two. Lines with index 2 or more then get a baseline below the canvas,
        // so only two lines are visible.
        if (count > 2) {
            if (i == 1) line = line + "...";
            count = 2;
        }

        float height = canvas.getHeight() * 1.f / count;
        float yPos = i * height + height / 2;

        if (count == 2) {
            if (i == 0) yPos += fontSize / 2;
        } else {
            yPos += fontSize / 3;
        }

        canvas.drawText(line, offsetX, yPos, paint);
    }

    /**
     * The base version only marks the row selected; the subclass in PollListView also registers
     * the answer.
     */
    public void onPollSelected(String pollId) {
        this.selected = true;
    }

    /**
     * Resets showPercent, so a freshly bound row accepts taps until setPercentState turns results
     * on.
     */
    public void bindPoll(Poll poll) {
        if(poll.title != null) this.title = poll.title;
        if(poll.id != null) this.pollId = poll.id;
        if(poll.count != null) this.count = poll.count;
        if(poll.isSelected != null) this.selected = poll.isSelected;

        this.showPercent = false;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The bitmap is rebuilt before the children draw, so each invalidation, including those
        // posted by the animation, shows the current multPercent.
        drawBarBitmap();

        super.dispatchDraw(canvas);
    }

    /**
     * Leaves multPercent untouched, so the bar keeps its old width until animatePercents updates
     * it.
     */
    public void setPercentState(boolean _showPercent, int _percent) {
        this.showPercent = _showPercent;
        this.percent = _percent;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public FormParams getFormParam() {
        return formParam;
    }

    public void setFormParam(FormParams formParam) {
        this.formParam = formParam;
    }

    public float getInitWidthParam() {
        return initWidthParam;
    }

    public void setInitWidthParam(float initWidthParam) {
        this.initWidthParam = initWidthParam;
    }

    public int getMultPercent() {
        return multPercent;
    }

    public void setMultPercent(int multPercent) {
        this.multPercent = multPercent;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getPollId() {
        return pollId;
    }

    public void setPollId(String pollId) {
        this.pollId = pollId;
    }

    public Integer getProgressBackgroundColor() {
        return progressBackgroundColor;
    }

    public void setProgressBackgroundColor(Integer progressBackgroundColor) {
        this.progressBackgroundColor = progressBackgroundColor;
    }

    public void drawBarBitmap() {
        // Before layout the image has zero width, and Bitmap.createBitmap rejects a zero size, so
        // the previous drawable is kept.
        if (imageView.getWidth() == 0) return;

        Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(getContext().getColor(R.color.pollItemBackground));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        float offsetX = formParam.textOffsetX * initWidthParam; // константа смещения по Х

        // Sizes are FormParams units times the scale, for example a titleFontSize of 12 times 3
        // gives 36 px.
        float fontSize = formParam.titleFontSize * initWidthParam;
        float countFontSize = formParam.percentFontSize * initWidthParam;

        Typeface titleTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        Typeface percentTypeface = Typeface.create("sans-serif-smallcaps", Typeface.NORMAL);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(titleTypeface);

        Paint countPaint = new Paint();
        countPaint.setColor(Color.BLACK);
        countPaint.setTextSize(countFontSize);
        countPaint.setTypeface(percentTypeface);

        // This is the left edge of the percent text. Width 300, offsetX 30 and countFontSize 36
        // give 300 - 60 - 36 = 204.
        float percentX = (canvas.getWidth() - offsetX * 2) - countFontSize;

        Rect bounds = new Rect();
        // Measures the whole title on one line only to derive an average letter width for
        // wrapping.
        textPaint.getTextBounds(title, 0, title.length(), bounds);
        // Wrapping limit is 70% of the row width, for example 400 px gives 280.
        int maxWidthText = Math.round(getWidth() / 10.0f * 7.0f);
        if (this.showPercent) {
            maxWidthText = Math.round(getWidth() / 10.0f * 7.0f);
        }

        // For example, a 20-character title 300 px wide gives 15 px per letter. Word widths are
        // estimated from this, and one extra letter width is added for the space before every word
        // after the first.
        float aLetterWidth = 1.f * bounds.width() / title.length();
        String[] words = StringUtils.split(title, ' ');
        List<String> lines = new ArrayList<>();
        String curLine = "";
        float linewidth = 0;
        for (int i = 0; i < words.length; i++) {
            if (linewidth > 0) linewidth += aLetterWidth;

            linewidth += words[i].length() * aLetterWidth;
            // When adding a word reaches the limit, the current line is closed and the word starts
            // a new one. With a 280 limit and 15 px letters, words of 8, 6 and 7 letters give 120,
            // then 225 (joined), then 345, so the 7-letter word starts line two at 105. A first
            // word over the limit still sits alone on its line.
            if (linewidth >= maxWidthText) {
                if (curLine.length() > 0) lines.add(curLine);
                curLine = words[i];
                linewidth = curLine.length() * aLetterWidth;
            } else {
                if (curLine.length() > 0) curLine += " ";

                curLine = curLine + words[i];
            }
        }
        // The last open line is only added here, after the loop.
        if (curLine.length() > 0) {
            lines.add(curLine);
        }

        // First pass draws the title in black over the plain background.
        for (int i = 0; i < lines.size(); i++) {
            drawTitleLine(canvas, lines.get(i), i, offsetX, fontSize, lines.size(), textPaint);
        }

        if (this.showPercent) {
            // The label shows the animated value while it is 0 or more, otherwise the target
            // percent.
            String percents = (this.multPercent >= 0 ? this.multPercent : this.percent) + "%";
            if (this.percent >= 0) {
                canvas.drawText(percents, percentX, canvas.getHeight() / 2f + (fontSize / 2f), countPaint);
            }

            Integer barBgColor = this.progressBackgroundColor;
            if (barBgColor == null) barBgColor = Color.BLACK;

            paint.setColor(barBgColor);
            // Bar width is the share of the canvas width, for example 300 px at 40 gives 120 px.
            float width = canvas.getWidth() / 100f * this.multPercent;
            canvas.drawRect(0, 0, width, canvas.getHeight(), paint);

            textPaint.setColor(Color.WHITE);
            countPaint.setColor(Color.WHITE);

            // The bar must be drawn before this clip, and the clip set before the white text. The
            // text redrawn inside the clip turns white only over the bar, while the part to the
            // right stays black from the first pass.
            canvas.clipRect(0, 0, width, canvas.getHeight(), Region.Op.INTERSECT);

            if (percent >= 0) {
                canvas.drawText(percents, percentX, canvas.getHeight() / 2f + (fontSize / 2f), countPaint);
            }

            textPaint.setTextSize(fontSize);

            for (int i = 0; i < lines.size(); i++) {
                drawTitleLine(canvas, lines.get(i), i, offsetX, fontSize, lines.size(), textPaint);
            }
        }

        // Corners are rounded after all drawing, so they also cut the bar and the text.
        int borderRadius = Math.round(initWidthParam * formParam.itemCornerRadius);

        RoundedCornersTransformation roundCorners = new RoundedCornersTransformation(borderRadius, 0);
        bitmap = roundCorners.transform(bitmap);

        Drawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
        this.imageView.setImageDrawable(bitmapDrawable);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Static accessors used by the image click listener to read this row's state.
     */
    public static boolean isShowPercent(PollItemView item) {
        return item.showPercent;
    }

    public static String getPollIdOf(PollItemView item) {
        return item.pollId;
    }
}
