/*
 * Builds and drives a vertical list of poll answer rows for an Interaction. The constructor
 * inflates poll_list and finds rootLayout, which renderInteraction then fills. renderInteraction
 * paints a rounded background bitmap sized for the caption and rows, adds a caption TextView and
 * one PollItemView per Poll to pollsLayout, and when counts exist sets every row's percent at
 * once. A tap on a row reaches registerAnswer, which adds the vote, recomputes all percentages and
 * animates the bars from a background thread. syncPollCounts copies the local counts and selection
 * back into the Interaction, and the answered and showPercent flags shared with PollBaseView gate
 * repeat votes.
 */
package poll.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sticker.PollBaseView;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import ru.dorsanex.R;
import ru.dorsanex.response.Interaction;
import ru.dorsanex.response.Poll;
import display.DimenUtils;
import ui.FormParams;
import utils.StringUtils;

public abstract class PollListView extends PollBaseView {

    /**
     * Null until the first renderInteraction. registerAnswer and syncPollCounts return early while
     * it is null, and the animation thread stops.
     */
    public LinearLayout pollsLayout;
    public FormParams formParam = new FormParams();
    public LinearLayout rootLayout;
    /**
     * Kept across renders, so a backgroundColor that fails to parse leaves the previous color in
     * place. Rows also use it as their bar color.
     */
    public Integer captionColor;
    public static String pollTag = "poll";

    /**
     * Read by the animation thread at each step, so it sees a pollsLayout that has become null.
     */
    public static LinearLayout getPollsLayoutOf(PollListView view) {
        return view.pollsLayout;
    }

    public PollListView(Context context) {
        super(context);
        initLayout();
    }

    public FormParams getPollFormParam() {
        return formParam;
    }

    public void setPollFormParam(FormParams formParam) {
        this.formParam = formParam;
    }

    /**
     * Returns the background height in pixels computed below, including when the Interaction has
     * no polls.
     */
    public int renderInteraction(Interaction mPoll, int viewWidth, int viewHeight) {
        if (StringUtils.isNotEmpty(mPoll.backgroundColor)) {
            try {
                // Color.parseColor throws on strings it cannot read; that case is only logged.
                this.captionColor = Color.parseColor(mPoll.backgroundColor);
            } catch (Exception ex) {
                Log.d("LOG", "Error interaction.backgroundColor: " + mPoll.backgroundColor);
            }
        }

        this.pollsLayout = new LinearLayout(getContext());
        this.pollsLayout.setOrientation(LinearLayout.VERTICAL);
        this.pollsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // поглощает нажатия на список
            }
        });
        // A new render replaces the previous list, so old rows and their counts are dropped.
        this.rootLayout.removeAllViews();
        this.rootLayout.addView(this.pollsLayout);


        // Example with initWidth 3, captionHeight 20, itemHeight 30 and margin 4: header 60, rows
        // 90, margin 12. A caption with three polls gives 60 + 3 × (12 + 90) + 12 = 378, one top
        // margin per row plus one at the bottom.
        int roundRadius = Math.round(this.initWidth * this.formParam.listCornerRadius);
        int margin = Math.round(this.initWidth * this.formParam.margin);
        int headHeight = Math.round(this.initWidth * this.formParam.captionHeight);
        int bHeight = 0;

        if (StringUtils.isNotEmpty(mPoll.caption)) bHeight += headHeight;

        int pollHeight = Math.round(this.initWidth * this.formParam.itemHeight);

        if (mPoll.polls != null) {
            for (int i = 0; i < mPoll.polls.length; i++) bHeight += margin + pollHeight;
        }

        bHeight += margin;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        // Создаём битмап фона опроса
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, bHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        if (StringUtils.isNotEmpty(mPoll.caption)) {
            // Without a backgroundColor parsed in this or an earlier call the band is black, as
            // the items paint their bars.
            paint.setColor(this.captionColor != null ? this.captionColor : Color.BLACK);
            // The caption band covers the top headHeight pixels of the background, and the
            // TextView below is placed over it.
            canvas.drawRect(0, 0, canvas.getWidth(), headHeight, paint);

            TextView captionTxt = new TextView(this.getContext());
            captionTxt.setText(mPoll.caption);
            captionTxt.setTextColor(Color.WHITE);
            captionTxt.setGravity(Gravity.CENTER);
            captionTxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            Typeface captionTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            captionTxt.setTypeface(captionTypeface);
            // TextView.setTextSize(float) takes sp, so the scaled pixel size is converted first.
            captionTxt.setTextSize(DimenUtils.pxToSp(getContext(), this.initWidth * this.formParam.captionTextSize));
            RelativeLayout.LayoutParams layoutTitleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, headHeight);
            // The caption gets twice the row margin on each side.
            layoutTitleParams.setMargins(margin * 2, 0, margin * 2, 0);
            captionTxt.setLayoutParams(layoutTitleParams);
            this.pollsLayout.addView(captionTxt);
        }

        // The background is rounded once for the whole list; each row rounds its own bitmap.
        RoundedCornersTransformation roundCorners = new RoundedCornersTransformation(roundRadius, 0);
        bitmap = roundCorners.transform(bitmap);

        Drawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
        this.rootLayout.setBackground(bitmapDrawable);


        // Если нет опросов, завершаем выполнение.
        if (mPoll.polls == null) return bHeight;

        // Polls with a null count add nothing to the total.
        int countSum = 0;
        boolean showPercent = false;

        for (int i = 0; i < mPoll.polls.length; i++) {
            Poll poll = mPoll.polls[i];

            if (poll.getCount() != null) countSum += poll.getCount();

            // Results are shown from the start only when some poll is marked selected and the base
            // view's showPercent flag is set.
            if (Boolean.TRUE.equals(poll.isSelected) && PollListView.this.showPercent) showPercent = true;

            // Anonymous subclass that routes a tap to registerAnswer after the row marks itself
            // selected.
            PollItemView pollItemView = new PollItemView(getContext()) {
                @Override
                public void onPollSelected(String pollId) {
                    super.onPollSelected(pollId);

                    PollListView.this.registerAnswer(pollId);
                }
            };

            // Every row shares the caption color for its bar, the same FormParams object and the
            // same scale.
            pollItemView.setProgressBackgroundColor(captionColor);
            pollItemView.setInitWidthParam(initWidth);
            pollItemView.setFormParam(formParam);
            // Row height and top margin match those added to bHeight above, so the rows fit the
            // background.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pollHeight);
            layoutParams.setMargins(margin, margin, margin, 0);
            pollItemView.setLayoutParams(layoutParams);

            pollItemView.bindPoll(poll);

            this.pollsLayout.addView(pollItemView);
        }

        // Рассчёт процентов и загрузка
        if (countSum > 0) {
            // A count of 0 keeps percent 0, and positive counts are rounded shares. Counts 3 and 1
            // give 75 and 25, while 1, 1, 1 give 33 each, totalling 99.
            for (int i = 0; i < this.pollsLayout.getChildCount(); i++) {
                if (this.pollsLayout.getChildAt(i) instanceof PollItemView) {
                    PollItemView pollItemView = (PollItemView) this.pollsLayout.getChildAt(i);
                    int percent = pollItemView.getCount();
                    if (pollItemView.getCount() > 0)
                        percent = Math.round((pollItemView.getCount() * 100.f) / countSum);

                    // Marking answered here makes later registerAnswer calls return at once.
                    if (showPercent) this.answered = true;

                    pollItemView.setPercentState(showPercent, percent);
                }
            }

            // The initial render skips the animation, and bars jump to their final percent. When
            // the total is 0, no row gets percent state and all keep -1.
            animatePercents(false);
        }

        return bHeight;
    }

    public void initLayout() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.poll_list, this);

        this.rootLayout = findViewById(R.id.pollContainer);

        // Each new list starts unanswered, so the first tap is counted.
        this.answered = false;
    }

    public void registerAnswer(String pollId) {

        // Once answered, further taps change nothing.
        if (this.answered) return;

        if (this.pollsLayout == null) return;

        if (showPercent) this.answered = true;

        int countSum = 0;

        for (int i = 0; i < this.pollsLayout.getChildCount(); i++) {
            if (this.pollsLayout.getChildAt(i) instanceof PollItemView) {
                PollItemView pollItemView = (PollItemView) this.pollsLayout.getChildAt(i);

                // Only the row whose id matches gets one more vote, and the total includes it.
                // Counts 3 and 1 with a tap on the second become 3 and 2, giving 60 and 40.
                if (StringUtils.isEqual(pollId, pollItemView.getPollId())) {
                    pollItemView.setCount(pollItemView.getCount() + 1);
                }

                countSum += pollItemView.getCount();
            }
        }

        // Calc percents
        if (countSum > 0) {
            for (int i = 0; i < this.pollsLayout.getChildCount(); i++) {
                if (this.pollsLayout.getChildAt(i) instanceof PollItemView) {
                    PollItemView pollItemView = (PollItemView) this.pollsLayout.getChildAt(i);
                    int percent = 0;
                    if (pollItemView.getCount() > 0)
                        percent = Math.round((pollItemView.getCount() * 100.f) / countSum);

                    // Rows follow the view's showPercent. When it is false they still get the new
                    // percent but keep hiding results and accepting taps.
                    boolean showPercent = this.showPercent;
                    if (showPercent) this.answered = true;

                    pollItemView.setPercentState(showPercent, percent);
                }
            }
        }

        // Runs after every counted tap, even when the total is 0.
        animatePercents(true);

    }

    // Синхронизировать статистические данные (число проголосовавших) с опросом.
    public void syncPollCounts(Interaction mPoll) {
        if (this.pollsLayout == null) return;

        if (mPoll.polls == null) return;

        // Matches rows to polls by id, so every Poll with a matching row gets that row's values.
        for (int i = 0; i < mPoll.polls.length; i++) {
            for (int j = 0; j < this.pollsLayout.getChildCount(); j++) {
                if (this.pollsLayout.getChildAt(j) instanceof PollItemView) {
                    PollItemView pollItemView = (PollItemView) this.pollsLayout.getChildAt(j);
                    if (StringUtils.isEqual(pollItemView.getPollId(), mPoll.polls[i].id)) {
                        // Writes back the count including any local vote, along with the row's
                        // selected flag.
                        mPoll.polls[i].setCount(pollItemView.getCount());

                        mPoll.polls[i].isSelected = pollItemView.isSelected();
                    }
                }
            }
        }
    }

    public final void animatePercents(boolean isAnimate) {

        if (isAnimate) {
            // Runs 101 steps from 0 to 100 with a 4 ms sleep each, so about 0.4 s plus drawing.
            // Each row's multPercent follows i only while i is at most its percent, so every bar
            // stops at its own value.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i <= 100; i++) {
                            if (PollListView.getPollsLayoutOf(PollListView.this) == null) break;

                            Thread.sleep(4);

                            for (int j = 0; j < PollListView.getPollsLayoutOf(PollListView.this).getChildCount(); j++) {
                                if (PollListView.getPollsLayoutOf(PollListView.this).getChildAt(j) instanceof PollItemView) {
                                    PollItemView pollItemView = (PollItemView) PollListView.getPollsLayoutOf(PollListView.this).getChildAt(j);

                                    if (i <= pollItemView.getPercent()) {
                                        pollItemView.setMultPercent(i);
                                    }

                                    // This thread is not the UI thread, so the redraw is posted.
                                    pollItemView.postInvalidate();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception, including an interrupted sleep, ends the animation with
                        // only a log line.
                        Log.d("LOG", "Poll animation stopped: " + ex);
                    }
                }
            });
            t.setName("multLoading");
            t.start();
        } else {
            // This path calls invalidate directly, so it must run on the UI thread, and
            // pollsLayout must already exist.
            for (int i = 0; i < this.pollsLayout.getChildCount(); i++) {
                if (this.pollsLayout.getChildAt(i) instanceof PollItemView) {
                    PollItemView pollItemView = (PollItemView) this.pollsLayout.getChildAt(i);
                    pollItemView.setMultPercent(pollItemView.getPercent());
                    pollItemView.invalidate();
                }
            }
        }
    }
}
