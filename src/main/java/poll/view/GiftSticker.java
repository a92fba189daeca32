/*
 * The gift variant of the call-to-action. The gift tag identifies it, and the corner radius is the
 * only value it takes from GiftParam.
 */
package poll.view;

import android.content.Context;

import app.sticker.CallToActionView;
import ui.GiftParam;

/**
 * The gift call-to-action: leave a name and a contact to get a gift.
 */
public class GiftSticker extends CallToActionView {
    public static String giftTag = "gift";

    public GiftSticker(Context context) {
        super(context);
    }

    public void setFormParam(GiftParam giftParam) {
        cornerRadius = giftParam.cornerRadius;
    }
}
