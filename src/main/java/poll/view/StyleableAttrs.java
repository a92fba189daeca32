package poll.view;

import ru.dorsanex.R;

/** The FrisbuyMainView styleable and its attribute indices, forwarding to the generated R. */
public final class StyleableAttrs {
    public static final int[] FrisbuyMainView = R.styleable.FrisbuyMainView;
    public static final int FrisbuyMainView_versionAPI = R.styleable.FrisbuyMainView_versionAPI;
    public static final int FrisbuyMainView_typeAlbum = R.styleable.FrisbuyMainView_typeAlbum;
    public static final int FrisbuyMainView_embedId = R.styleable.FrisbuyMainView_embedId;
    public static final int FrisbuyMainView_regionSeed = R.styleable.FrisbuyMainView_regionSeed;
    public static final int FrisbuyMainView_itemWeightDp = R.styleable.FrisbuyMainView_itemWeightDp;
    public static final int FrisbuyMainView_itemHeightDp = R.styleable.FrisbuyMainView_itemHeightDp;
    public static final int FrisbuyMainView_itemCaptionShow = R.styleable.FrisbuyMainView_itemCaptionShow;
    public static final int FrisbuyMainView_itemCaptionTextSizeSp = R.styleable.FrisbuyMainView_itemCaptionTextSizeSp;
    public static final int FrisbuyMainView_itemAutoSize = R.styleable.FrisbuyMainView_itemAutoSize;
    public static final int FrisbuyMainView_itemImgAspectRatio = R.styleable.FrisbuyMainView_itemImgAspectRatio;
    public static final int FrisbuyMainView_itemSpaceBetweenDp = R.styleable.FrisbuyMainView_itemSpaceBetweenDp;
    public static final int FrisbuyMainView_typeCrope = R.styleable.FrisbuyMainView_typeCrope;
    public static final int FrisbuyMainView_borderColor = R.styleable.FrisbuyMainView_borderColor;
    public static final int FrisbuyMainView_strokeLineWidthDp = R.styleable.FrisbuyMainView_strokeLineWidthDp;
    public static final int FrisbuyMainView_debug = R.styleable.FrisbuyMainView_debug;
    public static final int FrisbuyMainView_imageListShow = R.styleable.FrisbuyMainView_imageListShow;
    public static final int FrisbuyMainView_progressShow = R.styleable.FrisbuyMainView_progressShow;
    public static final int FrisbuyMainView_interactionShow = R.styleable.FrisbuyMainView_interactionShow;
    public static final int FrisbuyMainView_listCycle = R.styleable.FrisbuyMainView_listCycle;
    public static final int FrisbuyMainView_fillColor = R.styleable.FrisbuyMainView_fillColor;
    public static final int FrisbuyMainView_fillType = R.styleable.FrisbuyMainView_fillType;
    public static final int FrisbuyMainView_loggedInId = R.styleable.FrisbuyMainView_loggedInId;
    public static final int FrisbuyMainView_loggedInName = R.styleable.FrisbuyMainView_loggedInName;
    public static final int FrisbuyMainView_loggedInEmail = R.styleable.FrisbuyMainView_loggedInEmail;
    public static final int FrisbuyMainView_loggedInPhone = R.styleable.FrisbuyMainView_loggedInPhone;
    public static final int FrisbuyMainView_deepLoadingWithoutOpening = R.styleable.FrisbuyMainView_deepLoadingWithoutOpening;
    public static final int FrisbuyMainView_deepLoadingAfterOpening = R.styleable.FrisbuyMainView_deepLoadingAfterOpening;
    public static final int FrisbuyMainView_cubeShow = R.styleable.FrisbuyMainView_cubeShow;

    private StyleableAttrs() {
    }
}
