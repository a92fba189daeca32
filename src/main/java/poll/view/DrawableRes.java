package poll.view;

import ru.dorsanex.R;

/** Drawables of the library, forwarding to the generated R. */
public final class DrawableRes {
    public static final int placeholder = R.drawable.placeholder;
    public static final int errorImage = R.drawable.error_image;
    public static final int defaultProductImage = R.drawable.default_product_image;

    private DrawableRes() {
    }
}
