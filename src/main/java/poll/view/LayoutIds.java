package poll.view;

import ru.dorsanex.R;

/** Layouts of the library, forwarding to the generated R. */
public final class LayoutIds {
    public static final int pollList = R.layout.poll_list;
    public static final int pollItem = R.layout.poll_item;
    public static final int productItem = R.layout.product_item;
    public static final int imageItem = R.layout.image_item;
    public static final int main_view = R.layout.main_view;

    private LayoutIds() {
    }
}
