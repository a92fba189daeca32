/*
 * Keeps the last interaction and size passed to renderInteraction, plus an open flag, and rebuilds
 * the whole view from them with relayout whenever that state changes. A closed question shows only
 * its caption. Tapping the caption sets open, rebuilds with an answer field and a send button, and
 * calls notifyPosition because the height grew. Sending a non-empty answer stores it on the
 * interaction and closes the field; from then on the answer text replaces the field and the
 * caption no longer opens it.
 */
package poll.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sticker.InteractionView;
import ru.dorsanex.response.Interaction;
import ui.QuestionParam;
import utils.StringUtils;

/**
 * A question over a story: its caption; a tap on it opens an answer field and a send button, and
 * sending closes them again. A given answer is shown in place of the field.
 */
public class QuestionInteraction extends InteractionView {
    public static String questionTag = "question";
    public QuestionParam questionParam = new QuestionParam();
    /**
     * The interaction currently shown; sendAnswer writes the answer into it.
     */
    public Interaction layoutInteraction;
    public int layoutWidth, layoutHeight;
    /**
     * Whether the answer field is shown. It has an effect only while the interaction has no
     * answer.
     */
    public boolean open;
    public TextView captionView, answerView;
    public EditText answerField;
    public Button sendButton;

    public QuestionInteraction(Context context) {
        super(context);
    }

    public void setQuestionFormParam(QuestionParam questionParam) {
        this.questionParam = questionParam;
    }

    /** Lays the question out at width and returns its height in px. */
    public int renderInteraction(Interaction interaction, int width, int height) {
        layoutInteraction = interaction;
        layoutWidth = width;
        layoutHeight = height;
        return relayout(interaction, width, height);
    }

    /** Builds the question as it stands (closed or open) at width and returns its height in px. */
    public int relayout(Interaction interaction, int width, int height) {
        // Starts from nothing each time, so every rebuild creates new views, including a new,
        // empty answer field.
        removeAllViews();
        // Padding and corner radius both come from questionParam.padding times the scale. For
        // example, padding 12 at scale 1.5 gives 18 px.
        int padding = Math.round(questionParam.padding * scaleKoef);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(padding);
        column.setBackground(background);
        captionView = text(interaction.caption, questionParam.captionTextSize);
        captionView.setTextColor(Color.WHITE);
        try {
            // A missing or unparsable colour falls back to dark grey.
            captionView.setBackgroundColor(Color.parseColor(interaction.backgroundColor));
        } catch (RuntimeException e) {
            captionView.setBackgroundColor(Color.DKGRAY);
        }
        captionView.setOnClickListener(v -> openField());
        column.addView(captionView);
        // An answer takes precedence over the open state, so once a question is answered the field
        // never shows again.
        if (StringUtils.isNotEmpty(interaction.answer)) {
            answerView = text(interaction.answer, questionParam.answerTextSize);
            column.addView(answerView);
        } else if (open) {
            answerField = new EditText(getContext());
            answerField.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionParam.answerTextSize * scaleKoef);
            answerField.setHint("Ваш ответ");
            column.addView(answerField);
            sendButton = new Button(getContext());
            sendButton.setText("Отправить");
            sendButton.setOnClickListener(v -> {
                // The field closes only when sendAnswer accepts the text; an empty answer leaves
                // it open.
                if (sendAnswer(answerField.getText().toString().trim())) onClose();
            });
            column.addView(sendButton);
        }
        // Measured at exactly width with unbounded height, so the height is whatever the caption,
        // answer or field need. The height argument is not used.
        column.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        addView(column, new LayoutParams(width, column.getMeasuredHeight()));
        // Once the view is attached with layout params, its own height is resized to match, so
        // opening or answering grows or shrinks it in place.
        if (getLayoutParams() != null) {
            getLayoutParams().height = column.getMeasuredHeight();
            requestLayout();
        }
        return column.getMeasuredHeight();
    }

    private TextView text(String text, float size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scaleKoef);
        return view;
    }

    /** Opens the answer field, unless the question is answered, and reports the new bounds. */
    public void openField() {
        // Ignored when the field is already open or the question is answered. It relies on
        // renderInteraction having set layoutInteraction.
        if (open || StringUtils.isNotEmpty(layoutInteraction.answer)) return;
        open = true;
        relayout(layoutInteraction, layoutWidth, layoutHeight);
        // Reported after the rebuild, so the listener sees the new, taller bounds.
        notifyPosition();
    }

    /** Keeps a non-empty answer as the question's answer; an empty one is not sent. */
    public boolean sendAnswer(String out) {
        if (StringUtils.isEmpty(out)) return false;
        // The answer is stored on the interaction object itself, so the next relayout shows it in
        // place of the field.
        layoutInteraction.answer = out;
        return true;
    }

    /** Closes the answer field. */
    public void onClose() {
        // Cleared before the rebuild, so relayout drops the field. If an answer was stored, its
        // text shows instead.
        open = false;
        restoreLayout();
    }

    /** Told when the question's bounds change. */
    public void notifyPosition() {
    }

    public void restoreLayout() {
        relayout(layoutInteraction, layoutWidth, layoutHeight);
    }

    /** Shows the interaction's answer, when it has one. */
    public void updateInteraction(Interaction interaction) {
        // Replaces the stored interaction but keeps the open flag and the size.
        layoutInteraction = interaction;
        restoreLayout();
    }
}
