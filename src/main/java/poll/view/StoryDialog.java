package poll.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.catalog.adapters.ImageItem;
import ru.dorsanex.FrisbuyMainView;
import ru.dorsanex.adapter.ProductListItem;
import ru.dorsanex.response.Album;
import ru.dorsanex.response.FrisbuyPost;
import ru.dorsanex.response.Media;
import ru.dorsanex.response.Post;
import ru.dorsanex.response.Resp;
import ru.dorsanex.response.RespHighlights;
import ru.dorsanex.response.RespStories;
import utils.CacheStore;
import utils.StringUtils;

/**
 * The full-screen story viewer: it shows the posts of a response one at a time, records each
 * shown post as clicked and reports it through onItemInfo. The host fills in the hooks.
 */
public abstract class StoryDialog extends Dialog {
    public static String logTag = "StoryDialog";

    public Resp response;
    public String storageKey;
    public boolean thumbStripVisible;
    public boolean progressShown;
    public boolean overlayEnabled;
    public boolean skipVideos;
    public boolean loopEnabled;
    public boolean fastSeek;
    public String albumType;
    public String cacheKey;
    public String userToken;
    public int preloadCount;
    public Integer backgroundColor;
    public String fillType;
    public boolean screenshotEnabled = true;
    public boolean sharedPaused;
    public int debugLevel;

    /** The shown posts, each as an ImageItem of its media (cache path = post id), and the posts. */
    public final List<ImageItem> slides = new ArrayList<>();
    public final List<Post> slidePosts = new ArrayList<>();
    /** The album whose posts are shown, for highlights; its id is the click key of all of them. */
    public String albumId;
    public int current = -1;

    public FrameLayout root;
    public ImageView mediaView;
    public TextView closeView;

    public StoryDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    public abstract void sendInteraction(String id, String clickText, String clickUrl);

    public abstract void sendEvent(String event, String category, String postId, String[] values);

    public abstract void onProductSelected(ProductListItem item, boolean isSelect);

    public void showPositionInfo(String info) {
        Log.d(logTag, info);
    }

    /**
     * Called for each shown post with how it came to be shown.
     */
    public void onItemInfo(String postId, String actionType) {
        Log.d(logTag, "show " + postId + " (" + actionType + ")");
    }

    public void closeSlideshow() {
        dismiss();
    }

    /**
     * Opens at the post whose item id is the tag ("postId_mediaId"); for highlights the tag is an
     * album id, and that album's posts are shown from the first.
     */
    public void openByTag(String tag) {
        slides.clear();
        slidePosts.clear();
        albumId = null;
        int start = 0;
        if (StringUtils.isEqual(albumType, FrisbuyMainView.TYPE_ALBUB_STORIES)) {
            if (response instanceof RespStories) addSlides(((RespStories) response).posts);
            for (int i = 0; i < slides.size(); i++) {
                if (StringUtils.isEqual(slides.get(i).getId(), tag)) start = i;
            }
        } else if (response instanceof RespHighlights && ((RespHighlights) response).albums != null) {
            for (Album album : ((RespHighlights) response).albums) {
                if (album != null && StringUtils.isEqual(StringUtils.asString(album.id), tag)) {
                    albumId = tag;
                    addSlides(album.posts);
                }
            }
        }
        if (root == null) buildViews();
        current = -1;
        if (!slides.isEmpty()) showSlide(start, "open");
    }

    /** One slide per published post: its first media with an id, as the strip reads them. */
    private void addSlides(Post[] posts) {
        if (posts == null) return;
        for (Post post : posts) {
            FrisbuyPost fp = post == null ? null : post.frisbuyPost;
            if (fp == null || !fp.isPublished || post.media == null) continue;
            for (Media media : post.media) {
                if (media == null || media.id == null) break;
                if (skipVideos && StringUtils.isNotEmpty(media.videoUrl)) continue;
                ImageItem item = new ImageItem();
                item.setId(StringUtils.asString(fp.id) + "_" + StringUtils.asString(media.id));
                item.setCachePath(StringUtils.asString(fp.id));
                item.setThumbUrl(media.thumbnailUrl);
                item.setRemoteUrl(media.thumbnailUrl);
                item.setPrice(media.imageUrl);
                item.setSubtitle(media.videoUrl);
                item.setTitle(fp.text);
                item.setMedia(media);
                slides.add(item);
                slidePosts.add(post);
                break;
            }
        }
    }

    private void buildViews() {
        root = new FrameLayout(getContext());
        mediaView = new ImageView(getContext());
        mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(mediaView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        closeView = new TextView(getContext());
        closeView.setText("✕");
        closeView.setTextSize(28);
        closeView.setTextColor(Color.WHITE);
        closeView.setPadding(32, 32, 32, 32);
        closeView.setOnClickListener(v -> closeSlideshow());
        root.addView(closeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    /**
     * Shows a slide, records its post as clicked and to be refreshed, and reports it.
     */
    public void showSlide(int index, String actionType) {
        current = index;
        ImageItem item = slides.get(index);
        if (StringUtils.isNotEmpty(item.getPrice())) Picasso.get().m(item.getPrice()).f(mediaView);
        String postId = item.getCachePath();
        try {
            CacheStore.writePostClick(getContext(), cacheKey, albumId != null ? albumId : postId, 1, 1);
        } catch (Exception e) {
            showPositionInfo("click not saved: " + e.getMessage());
        }
        onItemInfo(postId, actionType);
    }

    public void logPause() {
    }

    public void logResume() {
    }

    public void setResponse(Resp response) {
        this.response = response;
    }

    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
    }

    public void setThumbStripVisible(boolean thumbStripVisible) {
        this.thumbStripVisible = thumbStripVisible;
    }

    public void setProgressShown(boolean progressShown) {
        this.progressShown = progressShown;
    }

    /**
     * A missing value leaves the overlay on.
     */
    public void setOverlayEnabled(Boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled == null || overlayEnabled;
    }

    public void setSkipVideos(boolean skipVideos) {
        this.skipVideos = skipVideos;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    public void setFastSeek(boolean fastSeek) {
        this.fastSeek = fastSeek;
    }

    public void setAlbumType(String albumType) {
        this.albumType = albumType;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * A missing count preloads nothing.
     */
    public void setPreloadCount(Integer preloadCount) {
        this.preloadCount = preloadCount == null ? 0 : preloadCount;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setFillType(String fillType) {
        this.fillType = fillType;
    }

    public void setScreenshotEnabled(boolean screenshotEnabled) {
        this.screenshotEnabled = screenshotEnabled;
    }

    public void setSharedPaused(boolean sharedPaused) {
        this.sharedPaused = sharedPaused;
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }
}
