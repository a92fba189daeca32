/*
 * The form variant of the call-to-action. The form tag identifies it, and the corner radius is the
 * only value it takes from FormParam.
 */
package poll.view;

import android.content.Context;

import app.sticker.CallToActionView;
import ui.FormParam;

/**
 * The form call-to-action: leave a name and a contact.
 */
public class FormSticker extends CallToActionView {
    public static String formTag = "form";

    public FormSticker(Context context) {
        super(context);
    }

    public void setFormParam(FormParam formParam) {
        cornerRadius = formParam.cornerRadius;
    }
}
