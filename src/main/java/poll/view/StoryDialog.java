/*
 * Builds a full-screen dialog in code once and reuses it. openByTag turns the response into
 * slides, one per published post, and prepares the thumbnail grid, progress segments and overlay
 * for them. showSlide then handles one slide: media, controls, click record, overlay, preload and
 * timer. A single Handler runnable advances the slides, and scheduleStep alone decides whether it
 * is pending. Media are downloaded ahead into the cache dir on a shared two-thread pool, and
 * answers are posted on the same pool.
 */
package poll.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.catalog.adapters.AbstractImageAdapter;
import app.catalog.adapters.AbstractProductAdapter;
import app.catalog.adapters.ImageItem;
import app.sticker.StickerOverlay;
import display.DimenUtils;
import imaging.BitmapUtils;
import ru.dorsanex.FrisbuyMainView;
import ru.dorsanex.adapter.ProductListItem;
import ru.dorsanex.json.SendJson;
import ru.dorsanex.response.Album;
import ru.dorsanex.response.Emoji;
import ru.dorsanex.response.FrisbuyPost;
import ru.dorsanex.response.Media;
import ru.dorsanex.response.Post;
import ru.dorsanex.response.Resp;
import ru.dorsanex.response.RespHighlights;
import ru.dorsanex.response.RespStories;
import ui.ScreenSize;
import utils.AnalyticsThread;
import utils.CacheStore;
import utils.StringUtils;

/**
 * The full-screen story viewer: it shows the posts of a response one at a time, stepping on by a
 * timer or by taps, with each post's link, products and progress, a thumbnail strip of the
 * posts, and the post's stickers and interactions laid over its media. It records each shown post
 * as clicked and reports it through onItemInfo, and sends the answers given; the host fills in the
 * hooks.
 */
public abstract class StoryDialog extends Dialog {
    public static String logTag = "StoryDialog";
    /**
     * Timer delays in ms: 5 s per slide normally, 1 s with fast seek.
     */
    public static final long STEP_MS = 5000, FAST_STEP_MS = 1000;
    /**
     * Static, so every dialog in the process shares it, both for preloads and for answer posts.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(2);

    /**
     * Read when opening and by setResponse. It is compared by identity to decide whether the kept
     * overlay layers still apply.
     */
    public Resp response;
    public String userCode;
    public boolean thumbStripVisible;
    public boolean progressShown;
    public boolean overlayEnabled;
    public boolean skipVideos;
    public boolean loopEnabled;
    public boolean fastSeek;
    /**
     * Stories or highlights; it decides how openByTag reads its tag and how slides are collected.
     */
    public String albumType;
    public String cacheKey;
    public String regionSeed;
    /**
     * How many slides after the current one have their media downloaded ahead.
     */
    public int preloadCount;
    /**
     * Null means black.
     */
    public Integer backgroundColor;
    public String fillType;
    public boolean screenshotEnabled = true;
    /**
     * A host-set hold that is separate from pause(); either one stops the timer.
     */
    public boolean sharedPaused;
    /**
     * Level 1 sends slide positions and overlay messages to showPositionInfo.
     */
    public int debugLevel;

    /** The shown posts, each as an ImageItem of its media (cache path = post id), and the posts. */
    public final List<ImageItem> slides = new ArrayList<>();
    /**
     * Parallel to slides: the post at index i is the source of slides.get(i).
     */
    public final List<Post> slidePosts = new ArrayList<>();
    /** The album whose posts are shown, for highlights; its id is the click key of all of them. */
    public String albumId;
    /**
     * -1 means no slide has been shown yet, and the timer never runs then.
     */
    public int current = -1;
    /** Whether the dialog is on screen (between onStart and onStop), and whether the host paused it. */
    public boolean started, paused;
    public final Handler stepHandler = new Handler(Looper.getMainLooper());
    /**
     * The single timer task. scheduleStep cancels a pending step by removing this exact reference.
     */
    private final Runnable step = () -> next("timer");

    public FrameLayout root;
    public ImageView mediaView;
    public VideoView videoView;
    public LinearLayout progressSegments;
    public TextView closeView;
    public Button linkButton;
    public ListView productList;
    public HorizontalScrollView thumbScroll;
    public GridView thumbStrip;
    public AbstractImageAdapter thumbAdapter;
    /**
     * Side of a thumbnail cell in px, 56 dp, set when the views are built.
     */
    public int thumbSize;
    /**
     * The overlay of stickers and interactions, its layer per shown slide id (kept across openings
     * while the response they were rendered from stays), and the media's frame.
     */
    public StickerOverlay overlay;
    public FrameLayout overlayLayer, emojiLayer;
    /**
     * Keyed by slide id in the form postId_mediaId. The map is cleared when the response object
     * changes or the overlay is off.
     */
    public final Map<String, FrameLayout> overlayPlanes = new HashMap<>();
    public Resp overlayResponse;
    public ScreenSize overlayFrame;
    /**
     * Offset of the story frame inside the window, passed to the overlay to place stickers.
     */
    public float overlayX, overlayY;
    /** An open question or call-to-action form holds the timer until it closes. */
    public boolean questionOpen, formOpen;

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
        // For stories the tag is a slide id and every post is shown. Otherwise the tag names the
        // album and also becomes the click key.
        albumId = StringUtils.isEqual(albumType, FrisbuyMainView.TYPE_ALBUB_STORIES) ? null : tag;
        collectSlides(albumId);
        // Reset so that the scheduleStep inside applySettings does not start the timer before the
        // first slide is shown.
        current = -1;
        int start = 0;
        for (int i = 0; i < slides.size(); i++) {
            // The last matching slide wins. With no match, as for a highlights album id, the first
            // slide is shown.
            if (StringUtils.isEqual(slides.get(i).getId(), tag)) start = i;
        }
        // Views are built once and reused across openings.
        if (root == null) buildViews();
        // Compared by identity, so even an equal but new response object clears the kept layers.
        if (overlayResponse != response || !overlayEnabled) {
            overlayLayer.removeAllViews();
            overlayPlanes.clear();
            overlay = null;
        }
        overlayResponse = response;
        if (overlayEnabled && overlay == null) overlay = newOverlay();
        // A new adapter for each opening, over the current slides. A tapped thumbnail shows its
        // slide with the action type strip.
        thumbAdapter = new AbstractImageAdapter(getContext(), slides, true, thumbSize, thumbSize, thumbSize,
                thumbSize, "CropCircleTransformation", Color.WHITE, 2, false, 0, debugLevel) {
            @Override
            public void onItemSelected(String tag) {
                for (int i = 0; i < slides.size(); i++) {
                    if (slides.get(i).getId().equals(tag)) showSlide(i, "strip");
                }
            }

            @Override
            public void showPlaceholder() {
            }
        };
        // One column and thumbSize of width per slide, so the thumbnails sit in a single row that
        // the scroll view pans. For example, 7 slides at 56 dp make a row 392 dp wide.
        thumbStrip.setNumColumns(slides.size());
        thumbStrip.setLayoutParams(new LinearLayout.LayoutParams(thumbSize * slides.size(), thumbSize));
        thumbStrip.setAdapter(thumbAdapter);
        progressSegments.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            // Zero width with weight 1 shares the width evenly. Segments are 3 dp high, with 2 dp
            // gaps on each side and 8 dp above.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(3), 1f);
            lp.setMargins(dp(2), dp(8), dp(2), 0);
            progressSegments.addView(new View(getContext()), lp);
        }
        applySettings();
        // With no slides, nothing is shown and the timer stays off.
        if (!slides.isEmpty()) showSlide(start, "open");
    }

    /**
     * The slides of the response, as the strip reads it: every post for stories; for highlights
     * the posts of the album albumTag, or of every album when it is null.
     */
    private void collectSlides(String albumTag) {
        slides.clear();
        slidePosts.clear();
        // Stories take every post of a RespStories; any other response type yields no slides.
        if (StringUtils.isEqual(albumType, FrisbuyMainView.TYPE_ALBUB_STORIES)) {
            if (response instanceof RespStories) addSlides(((RespStories) response).posts);
        } else if (response instanceof RespHighlights && ((RespHighlights) response).albums != null) {
            for (Album album : ((RespHighlights) response).albums) {
                // Album ids are compared as strings, so a numeric id matches its tag text.
                if (album != null && (albumTag == null || StringUtils.isEqual(StringUtils.asString(album.id), albumTag))) {
                    addSlides(album.posts);
                }
            }
        }
    }

    /** One slide per published post: its first media with an id and a thumbnail, as the strip reads them. */
    private void addSlides(Post[] posts) {
        if (posts == null) return;
        for (Post post : posts) {
            FrisbuyPost fp = post == null ? null : post.frisbuyPost;
            // Null entries, unpublished posts and posts without media give no slide.
            if (fp == null || !fp.isPublished || post.media == null) continue;
            for (Media media : post.media) {
                // Media are taken in order. A null entry, or one without an id or thumbnail, ends
                // the search for this post. With skipVideos on, a video is passed over, and the
                // first other media becomes the slide.
                if (media == null || media.id == null || StringUtils.isEmpty(media.thumbnailUrl)) break;
                if (skipVideos && StringUtils.isNotEmpty(media.videoUrl)) continue;
                ImageItem item = new ImageItem();
                // The slide id joins the post and media ids, for example post 12 with media 7
                // gives 12_7. The cache path holds the bare post id, which showSlide reads back as
                // postId.
                item.setId(StringUtils.asString(fp.id) + "_" + StringUtils.asString(media.id));
                item.setCachePath(StringUtils.asString(fp.id));
                item.setThumbUrl(media.thumbnailUrl);
                item.setRemoteUrl(media.thumbnailUrl);
                // The item's price and subtitle fields carry the image and video URLs; showSlide
                // and preload read them back from there.
                item.setPrice(media.imageUrl);
                item.setSubtitle(media.videoUrl);
                item.setTitle(fp.text);
                item.setMedia(media);
                slides.add(item);
                slidePosts.add(post);
                // At most one slide per post.
                break;
            }
        }
    }

    private int dp(float dp) {
        return Math.round(DimenUtils.dpToPx(getContext(), dp));
    }

    private static FrameLayout.LayoutParams frame(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(width, height, gravity);
    }

    private void buildViews() {
        int match = ViewGroup.LayoutParams.MATCH_PARENT, wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        thumbSize = dp(56);
        root = new FrameLayout(getContext());
        mediaView = new ImageView(getContext());
        mediaView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // a tap on the left half shows the previous post, on the right half the next one
        mediaView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // At the first slide, a left tap shows that slide again instead of stepping back.
                if (event.getX() < v.getWidth() / 2f) showSlide(Math.max(0, current - 1), "previous");
                else next("next");
            }
            // Returning true keeps the view receiving the rest of the gesture, so ACTION_UP
            // arrives.
            return true;
        });
        // Children stack in the order they are added: media, video, stickers, emoji animation,
        // then progress, close and bottom controls on top.
        root.addView(mediaView, frame(match, match, Gravity.CENTER));
        videoView = new VideoView(getContext());
        root.addView(videoView, frame(match, match, Gravity.CENTER));
        overlayLayer = new FrameLayout(getContext());
        root.addView(overlayLayer, frame(match, match, Gravity.CENTER));
        emojiLayer = new FrameLayout(getContext());
        root.addView(emojiLayer, frame(match, match, Gravity.CENTER));
        progressSegments = new LinearLayout(getContext());
        root.addView(progressSegments, frame(match, wrap, Gravity.TOP));
        closeView = new TextView(getContext());
        closeView.setText("✕");
        closeView.setTextSize(28);
        closeView.setTextColor(Color.WHITE);
        closeView.setPadding(dp(12), dp(12), dp(12), dp(12));
        closeView.setOnClickListener(v -> closeSlideshow());
        root.addView(closeView, frame(wrap, wrap, Gravity.TOP | Gravity.END));
        LinearLayout bottom = new LinearLayout(getContext());
        bottom.setOrientation(LinearLayout.VERTICAL);
        productList = new ListView(getContext());
        bottom.addView(productList, new LinearLayout.LayoutParams(match, wrap));
        linkButton = new Button(getContext());
        bottom.addView(linkButton, new LinearLayout.LayoutParams(match, wrap));
        thumbScroll = new HorizontalScrollView(getContext());
        thumbStrip = new GridView(getContext());
        thumbStrip.setSelector(android.R.color.transparent); // its padding would narrow the cells
        // as in main_view.xml, a LinearLayout in the scroll view gives the grid its set width
        LinearLayout thumbRow = new LinearLayout(getContext());
        thumbRow.addView(thumbStrip);
        thumbScroll.addView(thumbRow);
        bottom.addView(thumbScroll, new LinearLayout.LayoutParams(match, wrap));
        root.addView(bottom, frame(match, wrap, Gravity.BOTTOM));
        setContentView(root);
    }

    /**
     * Puts the settings on the open dialog: background, progress, thumbnail strip, screenshots, timer.
     */
    private void applySettings() {
        // Setters may run before the first opening; the settings are then applied by openByTag.
        if (root == null) return;
        int color = backgroundColor == null ? Color.BLACK : backgroundColor;
        // A solid colour for the colour fill type; otherwise a top-to-bottom gradient from the
        // colour to black.
        if (StringUtils.isEqual(fillType, FrisbuyMainView.FILL_TYPE_COLOR)) {
            root.setBackgroundColor(color);
        } else {
            root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, Color.BLACK}));
        }
        progressSegments.setVisibility(progressShown ? View.VISIBLE : View.GONE);
        thumbScroll.setVisibility(thumbStripVisible ? View.VISIBLE : View.GONE);
        // With screenshots disabled, FLAG_SECURE keeps the window out of screenshots and screen
        // recordings.
        if (screenshotEnabled) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        scheduleStep();
    }

    /** Steps on after a while when on screen, unless the timer is paused; fast seek makes it short. */
    private void scheduleStep() {
        stepHandler.removeCallbacks(step);
        // Every condition must hold: on screen, no host hold, not paused, no open question or
        // form, and a slide shown. Otherwise the pending step is only cancelled.
        if (started && !sharedPaused && !paused && !questionOpen && !formOpen && current >= 0) {
            stepHandler.postDelayed(step, fastSeek ? FAST_STEP_MS : STEP_MS);
        }
    }

    /** The next post; after the last one the first again with loop on, else the dialog closes. */
    public void next(String actionType) {
        // For example, with 3 slides at index 2, loop shows index 0; without loop, the dialog
        // closes.
        if (current + 1 < slides.size()) showSlide(current + 1, actionType);
        else if (loopEnabled) showSlide(0, actionType);
        else closeSlideshow();
    }

    private File cached(String url) {
        // The file name is the MD5 of the URL, so preload and showSlide agree on where a download
        // lives.
        return new File(getContext().getCacheDir(), BitmapUtils.getCacheKey(url));
    }

    /** Downloads the media of the preloadCount posts from index on into the cache dir. */
    private void preload(int from) {
        // Bounded by the slide count. For example, from 4 with preloadCount 3 and 6 slides, only
        // slides 4 and 5 are fetched.
        for (int i = from; i < Math.min(slides.size(), from + preloadCount); i++) {
            for (String url : new String[]{slides.get(i).getPrice(), slides.get(i).getSubtitle()}) {
                if (StringUtils.isEmpty(url)) continue;
                File file = cached(url);
                // A file that already exists is skipped, so each URL is downloaded once.
                if (file.exists()) continue;
                BACKGROUND.execute(() -> {
                    // Written to a .part file and renamed only when complete, so a partial
                    // download is not picked up under the final name.
                    File part = new File(file.getPath() + ".part");
                    try (InputStream in = new URL(url).openStream()) {
                        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // If the rename fails, the partial file is deleted and the slide loads
                        // from its URL.
                        if (!part.renameTo(file)) part.delete();
                    } catch (IOException e) {
                        // A failed download is only logged, and the slide then loads from its URL.
                        Log.d(logTag, "preload failed: " + url + " " + e);
                    }
                });
            }
        }
    }

    /**
     * Shows a slide (from its cached file when there is one), records its post as clicked and to be
     * refreshed, reports it, preloads the next posts and starts the timer.
     */
    public void showSlide(int index, String actionType) {
        if (overlay != null) overlay.stopAnimation();
        // A question left open on the previous slide no longer holds the timer.
        questionOpen = false;
        current = index;
        ImageItem item = slides.get(index);
        Post post = slidePosts.get(index);
        String postId = item.getCachePath();
        boolean video = StringUtils.isNotEmpty(item.getSubtitle());
        // The video view covers the image only for video slides.
        videoView.setVisibility(video ? View.VISIBLE : View.GONE);
        // Cleared first, so the previous picture does not show while the next one loads.
        mediaView.setImageDrawable(null);
        if (video) {
            File file = cached(item.getSubtitle());
            // Plays the cached file when it has been preloaded, and otherwise streams the URL.
            videoView.setVideoPath(file.exists() ? file.getPath() : item.getSubtitle());
            videoView.start();
        } else if (StringUtils.isNotEmpty(item.getPrice())) {
            File file = cached(item.getPrice());
            // Picasso is given a file: URI for the cached copy.
            Picasso.get().load(file.exists() ? "file:" + file.getPath() : item.getPrice()).into(mediaView);
        }
        for (int i = 0; i < progressSegments.getChildCount(); i++) {
            // Segments up to and including the current one are white. For example, at index 1 of 4
            // the first two are white.
            progressSegments.getChildAt(i).setBackgroundColor(i <= index ? Color.WHITE : Color.GRAY);
        }
        FrisbuyPost fp = post.frisbuyPost;
        linkButton.setVisibility(StringUtils.isNotEmpty(fp.linkText) ? View.VISIBLE : View.GONE);
        linkButton.setText(fp.linkText);
        // The link passes the post id, the link text and the link URL to sendInteraction.
        linkButton.setOnClickListener(v -> sendInteraction(postId, fp.linkText, fp.linkUrl));
        // Null products give an empty list, which hides the product list.
        List<ProductListItem> products = post.products == null ? new ArrayList<>() : Arrays.asList(post.products);
        productList.setVisibility(products.isEmpty() ? View.GONE : View.VISIBLE);
        productList.setAdapter(new AbstractProductAdapter(getContext(), products, false, dp(48), dp(48), "", 1) {
            @Override
            public void onItemAction(String id, boolean isProduct) {
                for (ProductListItem product : products) {
                    // The matching product is passed along with the adapter's flag as isSelect.
                    if (StringUtils.isEqual(product.getId(), id)) onProductSelected(product, isProduct);
                }
            }
        });
        try {
            // Highlights record the click under the album id and stories under the post id. A
            // failure only reports a message, and the slide still shows.
            CacheStore.writePostClick(getContext(), cacheKey, albumId != null ? albumId : postId, 1, 1);
        } catch (Exception e) {
            showPositionInfo("click not saved: " + e.getMessage());
        }
        // Before onStart the overlay frame is not yet measured, so the stickers are laid out from
        // onStart instead.
        if (started) renderOverlay();
        if (debugLevel == 1) showPositionInfo("post " + (index + 1) + "/" + slides.size() + ": " + postId);
        onItemInfo(postId, actionType);
        // Downloads start at the slide after this one.
        preload(index + 1);
        // Every shown slide restarts the full delay, whether it was reached by the timer or by a
        // tap.
        scheduleStep();
    }

    /**
     * Sizes the media to the story's 9:16 frame, centred in the window, lays the current post's
     * stickers over it and starts the timer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // A window with no set width or height uses the display's size.
        int width = attrs.width > 0 ? attrs.width : dm.widthPixels;
        int height = attrs.height > 0 ? attrs.height : dm.heightPixels;
        // For example, a 1080 × 2340 window gives 2340·9/16 = 1316, which is more than 1080. The
        // frame is therefore 1080 wide and 1080·16/9 = 1920 high, placed (2340 − 1920)/2 = 210 px
        // from the top.
        int frameWidth = Math.min(width, Math.round(height * 9f / 16f));
        overlayFrame = new ScreenSize(frameWidth, Math.round(frameWidth * 16f / 9f));
        overlayX = (width - overlayFrame.width) / 2f;
        overlayY = (height - overlayFrame.height) / 2f;
        mediaView.setLayoutParams(frame(overlayFrame.width, overlayFrame.height, Gravity.CENTER));
        videoView.setLayoutParams(frame(overlayFrame.width, overlayFrame.height, Gravity.CENTER));
        // Lays out the stickers that showSlide skipped if the slide was shown before onStart.
        if (current >= 0) renderOverlay();
        scheduleStep();
    }

    /**
     * Shows the current post's stickers: rendered the first time the post is shown for this
     * response, brought up to date when it is shown again, in this opening or a later one.
     */
    private void renderOverlay() {
        overlayLayer.setVisibility(overlay == null ? View.GONE : View.VISIBLE);
        if (overlay == null) return;
        // Only one slide's layer is visible at a time; the others stay attached with their views.
        for (FrameLayout kept : overlayPlanes.values()) kept.setVisibility(View.GONE);
        ImageItem item = slides.get(current);
        FrameLayout planes = overlayPlanes.get(item.getId());
        if (planes != null) {
            planes.setVisibility(View.VISIBLE);
            // A kept layer is updated in place instead of rendered again.
            overlay.updateInteractions(planes, item);
            return;
        }
        planes = new FrameLayout(getContext());
        // Registered before rendering, so the next visit to this slide finds the layer.
        overlayPlanes.put(item.getId(), planes);
        overlayLayer.addView(planes, frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        overlay.renderAll(getContext(), planes, overlayX, overlayY, overlayFrame, item);
    }

    /**
     * The overlay: its answers go to the server and the host, a picked emoji plays its animation, an
     * open question or form holds the timer, and positions are reported at debug level 1.
     */
    private StickerOverlay newOverlay() {
        return new StickerOverlay(userCode, cacheKey, true) {
            @Override
            public void onAnimationEnd() {
                questionOpen = false;
                scheduleStep();
            }

            @Override
            public void onStickerMoved(int pos, float x, float y, float w, float h) {
                // A moved sticker holds the timer until onAnimationEnd clears the flag or another
                // slide is shown.
                questionOpen = true;
                scheduleStep();
                logMessage(String.format(Locale.US, "sticker %d at %.0f, %.0f, %.0f x %.0f", pos, x, y, w, h));
            }

            @Override
            public void onFormShown(boolean shown) {
                // The timer is held while the form is shown and released on dismiss.
                formOpen = shown;
                scheduleStep();
            }

            @Override
            public void logMessage(String s) {
                if (debugLevel == 1) showPositionInfo(s);
            }

            @Override
            public void onFormSubmit(String formType, String name, String contact) {
                // The answer is tied to the slide that is current when it is submitted.
                SendJson json = buildSendJson(slides.get(current), formType, name);
                json.name = name;
                json.contact = contact;
                postAnswer(json, formType, contact);
            }

            @Override
            public void onEmojiPicked(Emoji emoji, String emojiId) {
                // Plays in emojiLayer, which lies above the sticker layers.
                showEmojiAnimation(getContext(), stepHandler, emojiLayer, emoji, emojiId);
            }

            @Override
            public boolean onAnswerInput(String interType, String answer) {
                postAnswer(buildSendJson(slides.get(current), interType, answer), interType, answer);
                return true;
            }

            @Override
            public boolean onAnswerSelected(String interType, String answer) {
                postAnswer(buildSendJson(slides.get(current), interType, answer), interType, answer);
                return true;
            }
        };
    }

    /** Sends an answer to the server, records it in the send table and reports it through sendEvent. */
    private void postAnswer(SendJson json, String type, String value) {
        String postId = slides.get(current).getCachePath();
        // Serialised on the calling thread, so later changes to json do not reach the request.
        String body = new Gson().toJson(json);
        // Posted off the main thread. A network failure is only logged and is not retried.
        BACKGROUND.execute(() -> {
            try {
                AnalyticsThread.post(FrisbuyMainView.API_BASE_URL + "answers", body);
            } catch (IOException e) {
                Log.d(logTag, "answer not sent: " + e);
            }
        });
        try {
            // Recorded locally right away, whether or not the post later succeeds.
            CacheStore.writeSend(getContext(), cacheKey, postId, type, value);
        } catch (Exception e) {
            showPositionInfo("answer not saved: " + e.getMessage());
        }
        // The category is the answer's type, and the answer value is the single extra.
        sendEvent("frisbuy_sr_answer", type, postId, new String[]{value});
    }

    @Override
    protected void onStop() {
        // Cleared first, so scheduleStep cancels the pending step while the dialog is off screen.
        started = false;
        scheduleStep();
        super.onStop();
    }

    /** Stops the timer and the video (the host app is paused). */
    public void pause() {
        paused = true;
        scheduleStep();
        // videoView is null until the views are first built.
        if (videoView != null) videoView.pause();
    }

    /** Starts the timer and the video again. */
    public void resume() {
        paused = false;
        // The video resumes only when the current slide is a video.
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) videoView.start();
        // Before the views exist there is nothing to time, and openByTag starts the timer then.
        if (root != null) scheduleStep();
    }

    public void setResponse(Resp response) {
        this.response = response;
        // While the dialog is closed, slides are collected from every album and the first ones are
        // preloaded. An open dialog keeps its slides until it is opened again.
        if (!isShowing()) {
            collectSlides(null);
            preload(0);
        }
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setThumbStripVisible(boolean thumbStripVisible) {
        this.thumbStripVisible = thumbStripVisible;
        applySettings();
    }

    public void setProgressShown(boolean progressShown) {
        this.progressShown = progressShown;
        applySettings();
    }

    /**
     * A missing value leaves the overlay on.
     */
    public void setOverlayEnabled(Boolean overlayEnabled) {
        // Read at the next openByTag; the current overlay stays as it is until then.
        this.overlayEnabled = overlayEnabled == null || overlayEnabled;
    }

    public void setSkipVideos(boolean skipVideos) {
        // Applies the next time slides are collected.
        this.skipVideos = skipVideos;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        // Read each time the last slide ends.
        this.loopEnabled = loopEnabled;
    }

    public void setFastSeek(boolean fastSeek) {
        this.fastSeek = fastSeek;
        // Reschedules at once, so a pending step restarts with the new delay.
        applySettings();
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

    public void setRegionSeed(String regionSeed) {
        this.regionSeed = regionSeed;
    }

    /**
     * A missing count preloads nothing.
     */
    public void setPreloadCount(Integer preloadCount) {
        this.preloadCount = preloadCount == null ? 0 : preloadCount;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
        applySettings();
    }

    public void setFillType(String fillType) {
        this.fillType = fillType;
        applySettings();
    }

    public void setScreenshotEnabled(boolean screenshotEnabled) {
        this.screenshotEnabled = screenshotEnabled;
        applySettings();
    }

    public void setSharedPaused(boolean sharedPaused) {
        this.sharedPaused = sharedPaused;
        // Takes effect at once through scheduleStep.
        applySettings();
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }
}
