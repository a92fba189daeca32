/*
 * Renders a call-to-action as one bitmap button. Its size comes from the action's paddings, icon,
 * gap and text, each multiplied by the sticker's scale. A tap builds a dialog with a name field
 * and a contact field. The dialog reports opening and closing through onFormShown and passes
 * trimmed, non-empty values to onSubmit; subclasses override those two hooks.
 */
package app.sticker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.dorsanex.response.CallToAction;
import utils.StringUtils;

/**
 * A call-to-action button over a story: a tap asks for a name and a contact, and submitting both
 * calls onSubmit.
 */
public class CallToActionView extends StickerItem {
    /**
     * The corner radius before scaling; the drawn radius is this value times scaleKoef.
     */
    public float cornerRadius = 8;
    public ImageView button;
    public AlertDialog form;
    /**
     * Fields of the most recently built form; each askContacts call replaces them.
     */
    public EditText nameField, contactField;

    public CallToActionView(Context context) {
        super(context);
    }

    /**
     * Draws the button from the action's style fields (icon, space, text, paddings), scaled by the
     * sticker's scale, and returns its size in px.
     */
    public Point renderAction(CallToAction cta, int width, int height) {
        float k = scaleKoef;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(cta.textSize * k);
        String label = cta.text == null ? "" : cta.text;
        float left = cta.paddingLeftRight * k, top = cta.paddingUpDown * k;
        float iconW = cta.iconWidth * k, iconH = cta.iconHeight * k, space = cta.spaceIconText * k;
        Paint.FontMetrics fm = text.getFontMetrics();
        // Width is two side paddings plus icon, gap and text width. For example, padding 10, icon
        // 20, gap 5 and text 60 at scale 1 give 2·10+20+5+60 = 105 px. Height is two vertical
        // paddings plus the taller of the icon and the text line.
        int w = Math.round(2 * left + iconW + space + text.measureText(label));
        int h = Math.round(2 * top + Math.max(iconH, fm.descent - fm.ascent));
        // Each side is clamped to 1 px, because createBitmap rejects a zero size. That happens,
        // for example, when every style field is 0 and the label is empty.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(parseColor(cta.backgroundColor, Color.DKGRAY));
        canvas.drawRoundRect(new RectF(0, 0, w, h), cornerRadius * k, cornerRadius * k, fill);
        fill.setColor(Color.WHITE);
        // The icon is a white circle, centred vertically, to the left of the text.
        canvas.drawOval(new RectF(left, (h - iconH) / 2, left + iconW, (h + iconH) / 2), fill);
        // The baseline that centres the text line. Ascent is negative, so (h − ascent − descent)/2
        // puts the middle of the line at h/2.
        canvas.drawText(label, left + iconW + space, (h - fm.ascent - fm.descent) / 2, text);
        // Any earlier button is removed, so rendering again replaces the button instead of
        // stacking a second one.
        removeAllViews();
        button = new ImageView(getContext());
        button.setImageBitmap(bitmap);
        button.setOnClickListener(v -> askContacts(label));
        addView(button, new LayoutParams(w, h));
        return new Point(w, h);
    }

    /**
     * Any RuntimeException from parsing, such as for an unrecognised string, yields the fallback
     * colour instead.
     */
    private static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Asks for a name and a contact; both filled are submitted, an empty one is not. */
    public void askContacts(String title) {
        LinearLayout fields = new LinearLayout(getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(getContext());
        nameField.setHint("Имя");
        contactField = new EditText(getContext());
        contactField.setHint("Телефон или email");
        fields.addView(nameField);
        fields.addView(contactField);
        // this form's own fields: the view's may belong to a later form by the time the tap is handled
        EditText name = nameField, contact = contactField;
        form = new AlertDialog.Builder(getContext()).setTitle(title).setView(fields)
                .setPositiveButton("Отправить", (dialog, which) -> submit(name, contact))
                .setNegativeButton("Отмена", null)
                .setOnDismissListener(dialog -> onFormShown(false)).show();
        // Reported after show(), so a host sees true only once the dialog is up.
        onFormShown(true);
    }

    /**
     * Reads the fields of the form that was tapped. If either value is blank after trimming,
     * onSubmit is not called and nothing else happens.
     */
    private void submit(EditText nameInput, EditText contactInput) {
        String name = nameInput.getText().toString().trim();
        String contact = contactInput.getText().toString().trim();
        if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(contact)) onSubmit(name, contact);
    }

    /** Told when the contact form opens and when it closes, submitted or not. */
    public void onFormShown(boolean shown) {
    }

    /**
     * Called with the name and contact the user submitted.
     */
    public boolean onSubmit(String name, String contact) {
        // The default accepts everything; submit ignores the return value.
        return true;
    }
}
