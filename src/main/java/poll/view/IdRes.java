package poll.view;

import ru.dorsanex.R;

/** View ids of the library's layouts, forwarding to the generated R. */
public final class IdRes {
    public static final int pollContainer = R.id.pollContainer;
    public static final int pollImage = R.id.pollImage;
    public static final int productImage = R.id.productImage;
    public static final int title = R.id.title;
    public static final int price = R.id.price;
    public static final int priceOld = R.id.priceOld;
    public static final int quickAddButton = R.id.quickAddButton;
    public static final int buyButton = R.id.buyButton;
    public static final int image = R.id.image;
    public static final int progressBar = R.id.progressBar;
    public static final int containerLayout = R.id.containerLayout;
    public static final int horizontalScroll = R.id.horizontalScroll;
    public static final int headerImage = R.id.headerImage;
    public static final int gridView = R.id.gridView;
    public static final int infoText = R.id.infoText;
    public static final int errorImage = R.id.errorImage;

    private IdRes() {
    }
}
