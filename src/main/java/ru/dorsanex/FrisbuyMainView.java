/*
 * Shows a horizontal strip of story thumbnails and opens a StoryDialog when one is tapped. Loading
 * starts only from FrisbuyDataInit or initAndStartDialog and runs as a chain: loadData asks the
 * server for the widget type, loadStories fetches stories or highlight albums, and showData turns
 * them into ImageItem rows, sizes a one-row GridView inside a HorizontalScrollView and hands the
 * parsed response to the dialog. A failed request shows an error and retries the whole chain after
 * ten seconds. Closing the dialog re-reads click records from the local cache to update item
 * borders, then rebuilds the grid. Events go to an optional FrisbuyMainViewListener and, when
 * enabled, to a background AnalyticsThread.
 */
package ru.dorsanex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.catalog.adapters.AbstractImageAdapter;
import app.catalog.adapters.ImageItem;

import display.DimenUtils;

import prefs.PrefsLoader;

import utils.AnalyticsThread;
import utils.CacheStore;
import utils.DeviceUtils;
import utils.MeasureResult;
import utils.NumberUtils;
import utils.StringUtils;
import utils.TimeFormatter;

import poll.view.StoryDialog;

import ru.dorsanex.adapter.ProductListItem;
import ru.dorsanex.json.SendJsonAnalytics;
import ru.dorsanex.json.SendParamJsonAnalytics;
import ru.dorsanex.response.Album;
import ru.dorsanex.response.FrisbuyPost;
import ru.dorsanex.response.Media;
import ru.dorsanex.response.Post;
import ru.dorsanex.response.Resp;
import ru.dorsanex.response.RespHighlights;
import ru.dorsanex.response.RespStories;
import ru.dorsanex.response.WidgetType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * State lives in public fields. Setters that affect the dialog push all settings again through
 * setParamDialog. Layout setters only store their value, which applies on the next adapter
 * rebuild.
 */
public class FrisbuyMainView extends RelativeLayout {

    /**
     * Static, so every instance shares one value. setAutoStepTimerOff writes it, and
     * setParamDialog passes it to the dialog as setSharedPaused.
     */
    public static boolean autoStepTimerOff;
    /**
     * When false, sendEventToServer returns before building a payload, so only the listener sees
     * events. Being static, it affects every instance.
     */
    public static boolean SEND_ANALYTIC_TO_SERVER = true;
    /**
     * Base URL of the stories API and of analytics; set it before a view is created.
     */
    public static String API_BASE_URL = "https://api.storyfeed.example/mobile/";
    /**
     * Caps the index scanned in the posts or albums array, not the number of items added. Entries
     * past it are ignored even when earlier entries were skipped.
     */
    public int MAX_POSTS_COUNT = 100;

    public static String FILL_TYPE_GRADIENT = "gradient";
    public static String FILL_TYPE_COLOR = "color";
    public static String NAME_SHARED_PREF = "mypref";
    public static String VIEW_TITLE = "main";
    public static String VIEW_NAME = "view:main";


    /**
     * Values compared with typeAlbum. In loadStories and buildItems, "1" selects RespStories and
     * any other value selects RespHighlights, while only "2" adds the highlights path to the
     * request URL.
     */
    public static String TYPE_ALBUB_HIGHLIGHTS = "2";
    public static String TYPE_ALBUB_STORIES = "1";
    public static String TAG = "LOG";
    /**
     * Static, so each newly constructed view replaces the instance shared by all views.
     */
    public static PrefsLoader prefsLoader;
    public FrisbuyMainViewListener frisbuyMainViewListener;
    /**
     * Closing the dialog calls loadData again only when this is true. The class itself only reads
     * it.
     */
    public boolean isStarted = false;

    /**
     * Created once by startAnalyticsThread. While it is null, sendEventToServer logs and drops
     * server events.
     */
    public AnalyticsThread analyticsThread = null;

    public RelativeLayout containerLayout;
    public ProgressBar progressBar;
    public ImageView headerImage;
    public GridView gridView;
    public HorizontalScrollView horizontalScroll;
    public AbstractImageAdapter imageAdapter;
    public TextView infoText;
    public ImageView errorImage;
    public StoryDialog storyDialog;

    /**
     * Rows shown in the grid and the source for click state. buildItems clears and refills it, and
     * privateClose changes the queued and bordered flags of its items in place.
     */
    public List<ImageItem> imageMainListItems;
    public boolean unused = false;

    public Integer itemWeightDp;
    public boolean itemCaptionShow;

    public int itemCaptionTextSizeSp;
    public boolean progressShow;
    public Integer itemBorderColor;
    public int strokeLineWidthDp = 1;
    public Integer itemSpaceBetweenDp;
    public boolean cubeShow = true;
    public String typeCrope;
    public Integer itemHeightDp;
    public float itemImgAspectRatio;
    public boolean itemAutoSize;
    public boolean startInit = false;
    /**
     * With 1, showError shows the error text instead of the error icon. The value is also passed
     * to the adapter and to the dialog.
     */
    public int debug = 0;
    public boolean listCycle = false;
    public Integer fillColor = null;
    public String fillType= "";
    public boolean autoNextTest = false;
    public boolean scipVideo = false;
    public Integer deepLoadingAfterOpening;
    public boolean imageListShow;
    public Integer deepLoadingWithoutOpening;
    public String loggedInCode;
    public String loggedInId;
    public String loggedInName;
    public String loggedInEmail;
    public String loggedInPhone;
    public Boolean interactionShow;

    public String typeAlbum;
    public String embedId;
    public String versionAPI;
    public String regionSeed;



 //парсинг данных
    public Resp response = null;
    /**
     * Set after the first touch on the scroll strip, so the swipe event is sent at most once per
     * view instance.
     */
    public boolean swipeSent = false;

    //обмен с сервером API
    public Retrofit apiClient = null;

    public String errorLog = "";
    /**
     * Created lazily on the main looper by scheduleReload. FrisbuyClose removes its pending
     * reloads.
     */
    public Handler handler;
    /**
     * Last known view size. initAttributes seeds 1024 by 150, and onSizeChanged replaces it with
     * the real size.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    /**
     * Tag of the story to open as soon as data arrives. initAndStartDialog sets it; an empty value
     * means only the strip is shown.
     */
    public String dialogTag = "";
    /**
     * Counts finished thumbnail loads since the loader was last hidden; see onLoadFinished.
     */
    public int countLoading = 0;

    public Thread timerThread = null;

    public FrisbuyMainView(Context context) {
        // The one- and two-argument constructors pass null or zero defaults down to the
        // four-argument one, so each instance reads attributes and builds its children in the same
        // way.
        this(context, null);
    }

    public FrisbuyMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadOrCreateDeviceId() {
        // Reads the persistent code stored under this embed id. If none exists, it generates one
        // and stores it, so the same code is reused across launches. Because it always assigns
        // loggedInCode, it replaces any value set earlier through setLoggedInCode.
        try {
            loggedInCode= CacheStore.readProperty(getContext(), getEmbedId(), PrefsLoader.LOGGED_IN_CODE_KEY);

            if (loggedInCode == null) {
                loggedInCode = DeviceUtils.generateCode();
                CacheStore.writeProperty(getContext(), getEmbedId(), PrefsLoader.LOGGED_IN_CODE_KEY, loggedInCode);
            }
        } catch (Exception e) {
            // If reading throws, loggedInCode keeps its previous value. If only the write throws,
            // the generated code is used for this session but is not stored.
            onError(e.getMessage());
        }
    }

    // кодирование значения параметра запроса
    private static String encodeParam(String value) {
        // Form-encodes with URLEncoder, so spaces become + and reserved characters become %XX; for
        // example "a b&c" gives "a+b%26c". Every Java platform must support UTF-8, so the fallback
        // that returns the raw value is not reached in practice.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    //поиск сторис
    private void loadStories() {
        // Builds a URL relative to the Retrofit base URL. Example with versionAPI "1", typeAlbum
        // "2", embed id E and only a region seed set:
        // v1/stories/highlights/albums?embed_id=E&album_count=100&region_seed=...&v=<app version>.
        // Optional user fields are added only when non-empty and are encoded; embed_id is appended
        // as given.
        Log.d(TAG, "*** Load Data");
        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append("v" + versionAPI + "/stories");

        // Only the highlights type adds the albums path. Every other type uses the bare stories
        // path.
        if (StringUtils.isEqual(typeAlbum, TYPE_ALBUB_HIGHLIGHTS)) {
            sbUrl.append( "/highlights/albums");
        }
        sbUrl.append("?");
        sbUrl.append("embed_id=");
        sbUrl.append(embedId);
        sbUrl.append("&");
        sbUrl.append("album_count=");
        // album_count is always 100 here, separate from MAX_POSTS_COUNT, which limits how many
        // entries are turned into items.
        sbUrl.append(100);
        if (StringUtils.isNotEmpty(regionSeed)) {
            sbUrl.append("&");
            sbUrl.append("region_seed=");
            sbUrl.append(encodeParam(regionSeed));
        }
        if (StringUtils.isNotEmpty(loggedInCode)) {
            sbUrl.append("&");
            sbUrl.append("logged_in_code=");
            sbUrl.append(encodeParam(loggedInCode));
        }
        if (StringUtils.isNotEmpty(loggedInId)) {
            sbUrl.append("&");
            sbUrl.append("logged_in_id=");
            sbUrl.append(encodeParam(loggedInId));
        }
        if (StringUtils.isNotEmpty(loggedInName)) {
            sbUrl.append("&");
            sbUrl.append("logged_in_name=");
            sbUrl.append(encodeParam(loggedInName));
        }
        if (StringUtils.isNotEmpty(loggedInEmail)) {
            sbUrl.append("&");
            sbUrl.append("logged_in_email=");
            sbUrl.append(encodeParam(loggedInEmail));
        }
        if (StringUtils.isNotEmpty(loggedInPhone)) {
            sbUrl.append("&");
            sbUrl.append("logged_in_phone=");
            sbUrl.append(encodeParam(loggedInPhone));
        }
        sbUrl.append("&");
        sbUrl.append("v=");
        // Every request ends with the app version, so the query always carries at least embed_id,
        // album_count and v.
        sbUrl.append(DeviceUtils.getVersion());

        Log.d(TAG, "RequestJson: " + sbUrl.toString());

        // A new proxy is made on each call. Because of @Url, Retrofit resolves the relative string
        // against the base URL given to the builder.
        ApiService api = apiClient.create(ApiService.class);

        // enqueue runs the request off the main thread. On Android, Retrofit delivers these
        // callbacks on the main thread, which lets them touch views directly.
        api.request(sbUrl.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> apiCall, Response<JsonObject> apiResponse) {
                // Ok.
                if (apiResponse.isSuccessful()) {
                    JsonObject jsonResponse= apiResponse.body();
                    Log.d(TAG, "jsonResponse: " + jsonResponse);
                    Gson gson = new Gson();
                    // buildItems repeats the same typeAlbum test, so its cast matches the class
                    // chosen here.
                    if (StringUtils.isEqual(typeAlbum, TYPE_ALBUB_STORIES)) {
                        response = gson.fromJson(jsonResponse,  RespStories.class);
                    } else {
                        response = gson.fromJson(jsonResponse, RespHighlights.class);
                    }
                    // Rebuilds items, grid and dialog from the new response.
                    showData();
                } else {
                    // Bad request.
                    showError("NET", "NET: Ошибка в запросе: " + apiClient.baseUrl() + String.valueOf(sbUrl) + " " + apiResponse.message());
                    // An HTTP error keeps the previous response and restarts the whole chain from
                    // loadData, including the widget-type request.
                    scheduleReload();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> apiCall, Throwable throwable) {
                // No internet.
                showError("NET", "NET: Ошибка в запросе или нет интернета: " + apiClient.baseUrl() + String.valueOf(sbUrl));
                scheduleReload();
            }
        });
    }
    /**
     * Each call posts its own runnable, so several failures can queue several reloads.
     * FrisbuyClose removes all of them at once.
     */
    private void scheduleReload() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadData();

            }
        };

        if(handler==null){
            // Bound to the main looper, so loadData and the view updates after it run on the UI
            // thread whichever thread calls this.
            handler=new Handler(Looper.getMainLooper());
        }

        // Повторная загрузка через 10 секунд
        handler.postDelayed(runnable, 10000);
    }
    /**
     * A single generic GET: the caller supplies the full relative path and query. The body stays a
     * raw JsonObject and is mapped with Gson afterwards.
     */
    public interface ApiService {

        @GET
        Call<JsonObject> request(@Url String sbUrl);
    }
    private void buildItems() {
        // Clearing first means a reload replaces the strip instead of appending to it. With no
        // response the list stays empty, and createImageMainAdapter then returns without building.
        imageMainListItems.clear();

        if (response == null) return;

        if (StringUtils.isEqual(typeAlbum, TYPE_ALBUB_STORIES)) {
            Post[] posts = ((RespStories) response).posts;
            buildFromPosts(posts);
        } else {
            Album[] albums = ((RespHighlights) response).albums;
            // A null albums array gives an empty strip; buildFromPosts handles a null posts array
            // itself.
            if (albums != null) buildFromAlbums(albums);
        }
    }

    private DisplayMetrics getDisplayMetrics() {
        return getContext().getResources().getDisplayMetrics();

    }

    public FrisbuyMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private void showData() {
        // The adapter is built only once a size is known. initDialog then passes the response to
        // the dialog and may open it at dialogTag. The error views are hidden, and onLoadOk
        // receives the string built by getListClick.
        buildItems();

        if (viewWidth > 0 && viewHeight > 0) {
            createImageMainAdapter(imageMainListItems, viewWidth, viewHeight);
            gridView.invalidate();

        }
        initDialog("");

        infoText.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        onLoadOk(getListClick());
    }

    public FrisbuyMainView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflates the layout, finds the children, creates the dialog, ensures the cache tables
        // exist and builds the API client, all before the constructor returns.
        initAttributes(attrs, defStyleAttr, defStyleRes);
    }

    private void createImageMainAdapter(List<ImageItem> list, int width, int height) {
        // Converts the dp settings to pixels, builds a fresh adapter over the list and lays the
        // grid out as one row: one column per item, with a fixed total width the scroll view can
        // scroll across. An empty list returns at once and leaves the previous adapter and layout
        // in place.
        Log.d(TAG, "createImageMainAdapter");

        if (list.size() == 0) return;

        int itemSpaceBetweenPx = (int) DimenUtils.dpToPx(getContext(), itemSpaceBetweenDp);
        int strokeLineWidthPx = (int) DimenUtils.dpToPx(getContext(), strokeLineWidthDp);
        int itemWeightPx = (int) DimenUtils.dpToPx(getContext(), itemWeightDp);
        int itemHeightPx = (int) DimenUtils.dpToPx(getContext(), itemHeightDp);

        boolean isItemCaptionShow = itemCaptionShow;

        int maxCaptionHeight = findMaxMeasuredHeight(itemWeightPx);

        // No item has a caption, so captions are turned off for this build and reserve no height.
        if (maxCaptionHeight == 0) isItemCaptionShow = false;

        // Subtracted from the view height when captions are off. For example, height 150 px at
        // density 2 gives an item height of 150 - 16 = 134 px.
        int sizeDp8 = (int) DimenUtils.dpToPx(getContext(), 8);
        // With auto size, height comes from the view and width from the aspect ratio. Example:
        // height 150 px, captions on, tallest caption measure 40 px, ratio 1.0 gives item height
        // 110 px and item width 110 px; with 0 dp spacing and 5 items the grid is 550 px wide with
        // 5 columns.
        if (itemAutoSize) {
            if (isItemCaptionShow)
                itemHeightPx = height - maxCaptionHeight;
            else
                itemHeightPx = height - sizeDp8;

            itemWeightPx = Math.round(itemHeightPx * itemImgAspectRatio);
        }
        // Without auto size, width and height come straight from itemWeightDp and itemHeightDp;
        // 100 dp at density 2 is 200 px.
        int itemLoadingSize = itemWeightPx;
        int allWidth =  itemLoadingSize * 7;
        // Each column is one item plus its spacing. With 200 px items and 4 dp spacing at density
        // 2, a column is 208 px, and 6 items give a 1248 px wide grid.
        int itemViewSize =  itemLoadingSize + itemSpaceBetweenPx;

        if (list.size() > 0) {
            allWidth =  itemViewSize * list.size();
            // One column per item keeps every thumbnail in a single row.
            gridView.setNumColumns(list.size());
            onLog("setNumColumns = " + list.size());
        } else {
            gridView.setNumColumns(7);
        }

        int captionFontSizePx = (int) DimenUtils.dpToPx(getContext(), itemCaptionTextSizeSp);

        // Receives the column width and the full view height for each cell, plus the computed item
        // box inside it. The overrides below send taps to startDialog and hide the loader once
        // enough thumbnails have loaded.
        imageAdapter = new AbstractImageAdapter(getContext(), list, true, itemViewSize, height,
                itemWeightPx, itemHeightPx, typeCrope, itemBorderColor, strokeLineWidthPx,
                isItemCaptionShow, captionFontSizePx,  debug) {
            @Override
            public void showPlaceholder() {
            }

            @Override
            public void onItemSelected(String id) {
                try {
                    // A failure while opening the dialog is shown through showError instead of
                    // reaching the adapter.
                    startDialog(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError("imageMainAdapter.MyClickSelect", e.getMessage());
                }
            }

            @Override
            public void onLoadFinished() {
                super.onLoadFinished();
                countLoading++;
                // The loader hides and the grid becomes opaque on the third finished load, or on
                // the first when the list has fewer than three items. With 5 items, the third call
                // hides the loader and resets the count; the fourth and fifth calls count 1 and 2
                // again with no visible effect.
                if (countLoading >= 3 || list.size() < 3) {
                    setLoaderVisible(false);
                    gridView.setAlpha(1f);
                    countLoading=0;
                }
            }
        };

        gridView.setAdapter(imageAdapter);
        // Width is the sum of the column widths and height fills the parent, so the
        // HorizontalScrollView can scroll through every item.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(lp);
        onLog("Create Adapter! allWidth: " + allWidth);
    }


    private void startAnalyticsThread() {


        // Makes the method idempotent: repeated FrisbuyDataInit calls share one thread for the
        // life of the view.
        if (analyticsThread != null) return;

        // Send errors are only logged, and successful sends are ignored, so analytics failures
        // never reach the UI or the listener.
        analyticsThread = new AnalyticsThread(getContext(), new AnalyticsThread.AnalyticsListener() {

            @Override
            public void onError(SendJsonAnalytics json, String errMsg) {
                Log.d("SEND JSON ERROR", errMsg);

            }

            @Override
            public void onSent(SendJsonAnalytics json, String uid) {

            }
        });

        analyticsThread.setName("SendJsonThread-" + StringUtils.safeSubstring(getEmbedId(), 0, 4));
        analyticsThread.start();
    }


    private void initAttributes(AttributeSet attrs, int defStyle, int defStyleAttr) {

        // Runs once from the constructor. Attributes are read with defaults, and main_view is
        // inflated into this layout before any findViewById, since every later lookup needs the
        // inflated children.
        Log.d(TAG, "init ***");

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FrisbuyMainView, defStyle, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.main_view, this, true);

        // Strings with no XML value come back null. Only fillType gets a default below, so
        // versionAPI, typeAlbum and embedId come from XML or setters before loading starts.
        versionAPI = a.getString(R.styleable.FrisbuyMainView_versionAPI);
        typeAlbum = a.getString(R.styleable.FrisbuyMainView_typeAlbum);
        embedId = a.getString(R.styleable.FrisbuyMainView_embedId);
        regionSeed = a.getString(R.styleable.FrisbuyMainView_regionSeed);
        itemWeightDp = a.getInteger(R.styleable.FrisbuyMainView_itemWeightDp, 100);
        itemHeightDp = a.getInteger(R.styleable.FrisbuyMainView_itemHeightDp, 100);
        itemCaptionShow = a.getBoolean(R.styleable.FrisbuyMainView_itemCaptionShow, true);
        itemCaptionTextSizeSp = a.getInteger(R.styleable.FrisbuyMainView_itemCaptionTextSizeSp, 16);
        itemAutoSize = a.getBoolean(R.styleable.FrisbuyMainView_itemAutoSize, true);
        itemImgAspectRatio = a.getFloat(R.styleable.FrisbuyMainView_itemImgAspectRatio, 1f);
        itemSpaceBetweenDp = a.getInteger(R.styleable.FrisbuyMainView_itemSpaceBetweenDp, 0);
        typeCrope = a.getString(R.styleable.FrisbuyMainView_typeCrope);
        itemBorderColor = a.getColor(R.styleable.FrisbuyMainView_borderColor, Color.BLUE);
        strokeLineWidthDp = a.getInteger(R.styleable.FrisbuyMainView_strokeLineWidthDp, 1);
        debug = a.getInteger(R.styleable.FrisbuyMainView_debug, 0);
        imageListShow = a.getBoolean(R.styleable.FrisbuyMainView_imageListShow, false);
        progressShow = a.getBoolean(R.styleable.FrisbuyMainView_progressShow, true);
        interactionShow = a.getBoolean(R.styleable.FrisbuyMainView_interactionShow, true);
        listCycle = a.getBoolean(R.styleable.FrisbuyMainView_listCycle, false);
        fillColor = a.getColor(R.styleable.FrisbuyMainView_fillColor, Color.BLACK);
        fillType = a.getString(R.styleable.FrisbuyMainView_fillType);
        if (fillType == null) {fillType = FILL_TYPE_GRADIENT;}

        loggedInId = a.getString(R.styleable.FrisbuyMainView_loggedInId);
        loggedInName = a.getString(R.styleable.FrisbuyMainView_loggedInName);
        loggedInEmail = a.getString(R.styleable.FrisbuyMainView_loggedInEmail);
        loggedInPhone = a.getString(R.styleable.FrisbuyMainView_loggedInPhone);
        deepLoadingWithoutOpening = a.getInteger(R.styleable.FrisbuyMainView_deepLoadingWithoutOpening, 3);
        deepLoadingAfterOpening = a.getInteger(R.styleable.FrisbuyMainView_deepLoadingAfterOpening, 10);
        cubeShow = a.getBoolean(R.styleable.FrisbuyMainView_cubeShow, true);

        progressBar = findViewById(R.id.progressBar);
        DimenUtils.setProgressColor(progressBar, Color.BLACK);
        containerLayout = findViewById(R.id.containerLayout);
        horizontalScroll = findViewById(R.id.horizontalScroll);
        // Placeholder size until onSizeChanged reports the real one, so showData can build an
        // adapter even before the first layout.
        viewWidth = 1024;
        viewHeight = 150;

        // Returning false lets the scroll view still handle the touch and scroll. Any first touch,
        // not only a swipe, sends the swipe event.
        horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gridView.invalidate();
                if (!swipeSent) {
                    sendAnalytics("frisbuy_sr_swipe", VIEW_NAME,  VIEW_TITLE, "Листание Stories в виджете в самом блоке (не в попапе)",
                            "", "", "", null, loggedInCode, "Android",  DimenUtils.getDeviceId());
                    swipeSent =true;
                }


                return false;
            }
        });
        headerImage = findViewById(R.id.headerImage);
        gridView = findViewById(R.id.gridView);
        infoText = findViewById(R.id.infoText);
        errorImage = findViewById(R.id.errorImage);
        // Tapping the error icon reveals the error text and restarts the whole load chain.
        errorImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                infoText.setVisibility(View.VISIBLE);
                loadData();
            }
        });
        imageMainListItems = new ArrayList<>();
        // Assigned to a static field, so the newest view's loader replaces the one seen by every
        // other instance.
        prefsLoader = new PrefsLoader();

        // Overrides forward dialog callbacks to this view: position info goes to onError, link and
        // product clicks go to the listener and analytics, and both closeSlideshow and hide run
        // privateClose to refresh the strip.
        storyDialog = new StoryDialog(getContext()) {

            @Override
            public void showPositionInfo(String info) {
                super.showPositionInfo(info);
                Log.d("Dialog", info );
                FrisbuyMainView.this.onError(info);
            }

            @Override
            public void sendInteraction(String id, String clickText, String clickUrl) {
                // The listener always hears the click. The analytics event fires only when the
                // click carries a URL.
                onClickButton(clickText, clickUrl);
                if (StringUtils.isNotEmpty(clickUrl)) {
                    sendAnalytics("frisbuy_sr_clicklink", "view:dialog", "Dialog", "Клик по ссылке", id, clickUrl, clickText, null, loggedInCode, "Android",  DimenUtils.getDeviceId());

                }
            }

            @Override
            public void closeSlideshow() {
                super.closeSlideshow();
                Log.d(StoryDialog.logTag, "FrisbuyMainView: CustomDialogFrisbuy close");
                privateClose();
            }

            @Override
            public void sendEvent(String event_layer, String view, String view_title, String[] map) {
                // The arguments shift here: the dialog's view and view_title are sent as category
                // and postId, while the view name is fixed to the dialog's.
                sendAnalytics(event_layer, "view:dialog",  "Dialog", view, view_title, "", "", map, loggedInCode, "Android",  DimenUtils.getDeviceId());
            }

            private void privateClose() {
                // Reloads preferences, then walks the items to update their flags from stored
                // click records. After that it reports the click list, reloads data when isStarted
                // is set, and rebuilds the adapter so border changes become visible.
                FrisbuyMainView.this.loadPreferences();
                for (int i = 0; i < imageMainListItems.size(); i++)  {
                    // The lookup key is the item's cache path (the post id for post items, the
                    // album id for album items) when set, else the thumbnail URL.
                    String key = imageMainListItems.get(i).getThumbUrl();
                    if (imageMainListItems.get(i).getCachePath() != null) {
                        key = imageMainListItems.get(i).getCachePath();
                    }
                    CacheStore.CacheEntry entry = null;
                    try {
                        // If the read fails, entry stays null and the item falls to the unqueued
                        // branch below.
                        entry = CacheStore.readPostClick(getContext(), getCacheKey(), key);
                    } catch (Exception e) {
                        FrisbuyMainView.this.onError(e.getMessage());
                    }
                    // Only an item that still has its border and whose record has refresh 1
                    // becomes queued and loses its border. Every other item is marked unqueued,
                    // whatever its record says.
                    if (entry != null && entry.refresh == 1 && imageMainListItems.get(i).isBordered()) {
                        imageMainListItems.get(i).setQueued(true);
                        imageMainListItems.get(i).setBordered(false);
                    } else {
                        imageMainListItems.get(i).setQueued(false);
                    }

                }

                String listClick = FrisbuyMainView.this.getListClick();
                Log.d(StoryDialog.logTag, "privateClose listClick: " + listClick);
                FrisbuyMainView.this.onLog("privateClose getListClick = " + FrisbuyMainView.this.getListClick());

                // Subclasses get the same embed-id-prefixed list format that onLoadOk receives.
                FrisbuyMainView.this.onCloseDialog(listClick);

                if (isStarted) FrisbuyMainView.this.loadData();

                // The rebuild uses the current list object, so the flag changes above show without
                // reloading from the server.
                if (viewWidth > 0 && viewHeight > 0) {
                    imageAdapter = null;
                    createImageMainAdapter(imageMainListItems, viewWidth, viewHeight);
                    gridView.invalidate();
                }

            }
            @Override
            public void onProductSelected(ProductListItem item, boolean isSelect) {
                // The listener hears both select and deselect. Analytics go out only on select,
                // using the product's post id, link and title.
                onSelectProduct(item,  isSelect);
                if (isSelect) {

                    sendAnalytics("frisbuy_sr_clicklink", "view:dialog", "Dialog", "Клик по ссылке", item.getFrisbuyPostId(), item.getLink(), item.getTitle(), null, loggedInCode, "Android",  DimenUtils.getDeviceId());

                }

            }

            @Override
            public void onItemInfo(String postId, String actionType) {
                super.onItemInfo(postId, actionType);
                // Each reported post view goes to onPostView and to a view-post analytics event,
                // with actionType as the single extra parameter.
                onPostView(postId);
                sendAnalytics("frisbuy_sr_viewpost", "view:dialog", "Dialog", "Просмотр поста сториз (просто просмотр, не важно сколько по времени)", postId, "", "", new String[]{actionType}, loggedInCode, "Android",  DimenUtils.getDeviceId());

            }

            @Override
            public void hide() {
                super.hide();
                Log.d(StoryDialog.logTag, "PREF: CustomDialogFrisbuy hide");
                privateClose();
                Log.d(StoryDialog.logTag, "hide");
            }
        };

        // Cancel, such as a back press or an outside touch, goes through closeSlideshow, so it
        // triggers the same privateClose refresh as an explicit close.
        storyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "Cancel");
                storyDialog.closeSlideshow();
            }
        });

        storyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "Dismiss");
            }
        });


        // таблицы локального кэша
        SQLiteDatabase db = getContext().openOrCreateDatabase("frisbuy.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS makes these statements idempotent, so every construction can run them. The
        // finally block closes the database even if a statement throws.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS post_click (embed_id TEXT, post_id TEXT, click INTEGER, refresh INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS send (embed_id TEXT, post_id TEXT, type TEXT, inter_id TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS property (key_id TEXT, name TEXT, value TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS urlinfo (url TEXT, width INTEGER, height INTEGER);");

        } finally {
            db.close();
        }

        // Recycled only after every attribute read; the TypedArray must not be used after this
        // point.
        a.recycle();

        // The Gson converter lets ApiService return JsonObject. The base URL is captured now, so
        // later changes to API_BASE_URL do not reach this view's client.
        apiClient= new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private void setLoaderVisible(boolean isLoader) {
        // Only the progress bar changes; callers handle the grid's alpha and visibility
        // separately.
        progressBar.setVisibility(isLoader ? View.VISIBLE : View.GONE);
        headerImage.invalidate();
    }

    private int findMaxMeasuredHeight(int sizePx) {
        // Measures each non-empty title at the caption text size, wrapped to sizePx, and returns
        // the tallest height. It returns 0 when no item has a title, which turns captions off in
        // createImageMainAdapter.
        int maxHeight = 0;

        for (ImageItem imageMainItem : imageMainListItems) {

            String caption = imageMainItem.getTitle();

            if (StringUtils.isNotEmpty(caption)) {
                MeasureResult mr = DimenUtils.measureText(getContext(), caption,itemCaptionTextSizeSp, sizePx);

                if (mr.getHeight() > maxHeight) {
                    maxHeight = mr.getHeight();
                }
            }
        }
        return maxHeight;
    }

    private void buildFromAlbums(Album[] albums) {
        // Adds one item per album that has at least one post. k counts only added albums, so sort
        // order has no gaps: albums [A without posts, B, C] give B order 0 and C order 1.
        for (int i = 0, k = 0; i < albums.length && i < MAX_POSTS_COUNT; i++) {

            Album album = albums[i];

            if (album != null) {

                Post[] posts = album.posts;
                if (posts != null && posts.length > 0) {
                    ImageItem item = new ImageItem();

                    item.setSortOrder(k);
                    item.setAlbumId(StringUtils.asString(album.id));
                    // Id, album id and cache path all hold the album id, which is the key for
                    // click records and for privateClose lookups.
                    item.setCachePath(StringUtils.asString(album.id));

                    String source = album.name;
                    item.setTitle(truncateTitle(source));

                    String thumbUrl = album.coverUrl;
                    if (thumbUrl == null) {
                        // без обложки берётся превью первого медиа первого альбома
                        if (albums.length > 0) {

                            // posts now points at album 0's posts, not the current album's, which
                            // were already checked above. If album 0 has no usable first media,
                            // thumbUrl stays unset.
                            posts = albums[0].posts;

                            if (posts != null && posts.length > 0) {
                                Media[] medias = posts[0].media;

                                if (medias != null && medias.length > 0) {
                                    thumbUrl = medias[0].thumbnailUrl;
                                    item.setThumbUrl(thumbUrl);
                                }
                            }
                        }
                    } else {
                        item.setThumbUrl(thumbUrl);
                    }
                    // The remote URL mirrors the thumbnail, or stays unset with it when no cover
                    // or fallback was found.
                    item.setRemoteUrl(item.getThumbUrl());

                    item.setId(StringUtils.asString(album.id));
                    CacheStore.CacheEntry entry = null;
                    try {
                        entry = CacheStore.readPostClick(getContext(), getEmbedId(), item.getId());
                    } catch (Exception e) {

                        onError(e.getMessage());
                    }

                    if (entry != null) {
                        // A stored record with click 0 gives the item a border. With no record,
                        // the ImageItem default is kept.
                        item.setBordered(entry.click == 0);
                    }
                    imageMainListItems.add(item);

                    k++;
                }
            }

        }
    }

    private void buildFromPosts(Post[] posts) {
        // Adds at most one item per published post. It walks the post's media in order, stops at
        // the first media without an id or thumbnail, skips video media when scipVideo is set, and
        // takes the first media that passes. Example: [video, image] with scipVideo gives the
        // image; [image without thumbnail, image] gives nothing.
        if (posts == null) return;

        for (int i = 0; i < posts.length && i < MAX_POSTS_COUNT; i++) {
            Post post = posts[i];
            if (post != null) {
                FrisbuyPost fp = post.frisbuyPost;
                // Unpublished posts, posts without a post object and posts without media add
                // nothing.
                if (fp != null && fp.isPublished && posts[i].media != null) {

                    for (int j = 0; j < posts[i].media.length; j++) {

                        Media media = posts[i].media[j];

                        // break, not continue: one media without an id ends the search for this
                        // post.
                        if (media == null || media.id == null) {
                            break;
                        }

                        String thumbUrl = media.thumbnailUrl;
                        if (!StringUtils.isNotEmpty(thumbUrl)) {
                            break;
                        }

                        ImageItem item = new ImageItem();

                        String cachePath = StringUtils.asString(fp.id);

                        item.setCachePath(cachePath);

                        item.setThumbUrl(thumbUrl);
                        item.setRemoteUrl(thumbUrl);

                        // The full image URL and the video URL travel in ImageItem's price and
                        // subtitle fields.
                        item.setPrice(media.imageUrl);
                        item.setSubtitle(media.videoUrl);

                        String source = fp.text;

                        item.setTitle(truncateTitle(source));

                        // The skip check comes after the item is filled, so a skipped video only
                        // discards that object, and the loop tries the next media.
                        if (scipVideo && StringUtils.isNotEmpty(media.videoUrl)) {
                            Log.d(TAG, "propusk video");
                            continue;
                        }

                        // The item id joins post id and media id with an underscore, for example
                        // 12_34. Click state is looked up by the post id alone, so all media of a
                        // post share one record.
                        item.setId(StringUtils.asString(fp.id) + "_" + StringUtils.asString((media.id)));

                        CacheStore.CacheEntry entry = null;
                        try {
                            entry = CacheStore.readPostClick(getContext(), getEmbedId(), StringUtils.asString(fp.id));
                        } catch (Exception e) {
                            onError(e.getMessage());
                        }

                        if (entry != null) {
                            item.setBordered(entry.click == 0);
                        }

                        imageMainListItems.add(item);

                        // A post is done after its first accepted media.
                        break;
                    }
                }
            }
        }
        Log.d(TAG, "Create adapter - OK");
    }

    private boolean sendEventToServer(String event, String view, String view_title, String category, String postId, String linkUrl, String linkText, String clientId, String ostype, String device) {
        // Builds the server payload: event, view and device fields at the top level, and a params
        // block with embed id, link and numeric post id. It queues the payload on the analytics
        // thread if one is running; otherwise it only logs.
        if (!SEND_ANALYTIC_TO_SERVER) return false;

        SendJsonAnalytics json = new SendJsonAnalytics();
        json.clientId = clientId;
        json.deviceId = device;
        json.ostype = ostype;
        json.view = view;
        json.viewTitle = view_title;
        json.eventName = event;

        SendParamJsonAnalytics sp = new SendParamJsonAnalytics();
        sp.embedId = getEmbedId();
        sp.linkId = linkUrl;
        sp.link_url = linkUrl;
        sp.linkLabel = linkText;
        // postId arrives as text and NumberUtils.parse converts it. Widget-level events pass an
        // empty id.
        sp.postId = NumberUtils.parse(postId);
        json.params = sp;

        if(analyticsThread!=null) {
            analyticsThread.send(json);

        }else{
            Log.d(TAG,"Error: SKIP Analitics!!! ");
        }
        return false;
    }

    private void showError(String title, String message) {
        // errorLog keeps only the latest message plus a newline. With debug 1 the text shows
        // directly; otherwise only the error icon appears, and tapping it shows the text and
        // reloads. The raw message also goes to onError.
        String s = TimeFormatter.format(TimeFormatter.now()) + ": error in '" + title + "': " + message;
        errorLog = s + "\n";
        infoText.setText(s);

        if (debug == 1)
            infoText.setVisibility(View.VISIBLE);
        else
            errorImage.setVisibility(View.VISIBLE);

        onError(message);
    }

    public static boolean isAutoStepTimerOff() {
        return autoStepTimerOff;
    }



    private String truncateTitle(String source) {
        // Titles are shortened through StringUtils.truncate with limit 30 before they are measured
        // and shown.
        return StringUtils.truncate(source, 30);
    }

    public void FrisbuyClose() {
        // Saves preferences, closes the dialog and removes every pending reload, so no retry fires
        // after close. The analytics thread is left running.
        savePreferences();
        storyDialog.closeSlideshow();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    public void FrisbuyDataInit() {
        // The order matters. The grid is hidden until thumbnails load, and the stored user code is
        // loaded before any request or analytics uses it. The analytics thread starts before
        // loadData, so the load event sent later from initDialog can be queued.
        Log.d(TAG, "FrisbuyDataInit");
        startInit = true;
        gridView.setAlpha(0f);
        loadOrCreateDeviceId();
        setLoaderVisible(true);
        loadPreferences();
        startAnalyticsThread();
        loadData();

    }

    // пауза сторис
    public void FrisbuyPause() {
        // Pauses the dialog's playback; nothing in the strip changes.
        storyDialog.pause();
    }

    // продолжить
    public void FrisbuyResume() {
        // Counterpart of FrisbuyPause; it only resumes the dialog.
        storyDialog.resume();
    }

    public int getDebug() {
        return debug;
    }

    // количество постов которые будут скачиваться после открытие диалога
    public Integer getDeepLoadingAfterOpening() {
        return deepLoadingAfterOpening;
    }

    // количество постов которые будут скачиваться до открытия диалога
    public Integer getDeepLoadingWithoutOpening() {
        return deepLoadingWithoutOpening;
    }

    //идентификатор встраивания (embed_id)
    public String getEmbedId() {
        return embedId;
    }

    //цвет заливки
    public Integer getFillColor() {
        return fillColor;
    }

    //тип заливки
    public String getFillType() {
        return fillType;
    }

    public FrisbuyMainViewListener getFrisbuyMainViewListener() {
        return frisbuyMainViewListener;
    }

    public  List<ImageItem> getImageMainListItems() {
        return imageMainListItems;
    }

    // показ интерактива
    public Boolean getInteractionShow() {
        return interactionShow;
    }

    public int getItemCaptionTextSizeSp() {
        return itemCaptionTextSizeSp;
    }

    //высота элемента списка
    public Integer getItemHeightDp() {
        return itemHeightDp;
    }

    public float getItemImgAspectRatio() {
        return itemImgAspectRatio;
    }

    public Integer getItemSpaceBetweenDp() {
        return itemSpaceBetweenDp;
    }

    //ширина элемента списка
    public Integer getItemWeightDp() {
        return itemWeightDp;
    }

    //Идентификаторы кликнутых сторис
    public String getListClick() {
        // The result is the embed id, a comma, then the ids of clicked items joined by commas, for
        // example E,u1,u3. With nothing clicked it is E followed by a lone comma.
        final StringBuilder sb = new StringBuilder();

        for (ImageItem imageMainItem : imageMainListItems) {
            try {

                String id = imageMainItem.getDisplayUrl();
                // The record key is derived from the display URL through StringUtils.baseId. Any
                // exception for an item, including a missing record, goes to onError, and the item
                // is left out.
                CacheStore.CacheEntry entry = CacheStore.readPostClick(getContext(), getEmbedId(), StringUtils.baseId(id));

                if (entry.click == 1) {
                    // клик сделан
                    if (sb.length() > 0) sb.append(",");

                    sb.append(id);

                }
            } catch (Exception e) {
                onError(e.getMessage());
            }
        }

        Log.d(TAG, "getListClick imageMainListItems.size = " + imageMainListItems.size() + " list: " + sb.toString());
        return getEmbedId() + "," + sb.toString();
    }

    //аутентификационный код пользователя
    public String getLoggedInCode() {
        return loggedInCode;
    }

    //email пользователя
    public String getLoggedInEmail() {
        return loggedInEmail;
    }

    //идентификатор пользователя
    public String getLoggedInId() {
        return loggedInId;
    }
    //имя пользователя
    public String getLoggedInName() {
        return loggedInName;
    }

    //Идентификаторы и статус кликнутых сторис. false - не кликали
    public Map<String, Boolean> getMapClick() {

        // Maps each display URL to whether its record has click 1. For duplicate URLs the first
        // occurrence wins, and items whose record cannot be read are reported and left out.
        Map<String, Boolean> listClick = new ArrayMap<>();
        for (ImageItem imageMainItem : imageMainListItems) {
            try {

                String id = imageMainItem.getDisplayUrl();
                CacheStore.CacheEntry entry = CacheStore.readPostClick(getContext(), getEmbedId(), StringUtils.baseId(id));

                if (listClick.get(id) == null) {
                    listClick.put(id, entry.click == 1);
                }
            } catch (Exception e) {
                onError(e.getMessage());
            }
        }
        return listClick;
    }

    //значение region_seed для запроса сторис
    public String getRegionSeed() {
        return regionSeed;
    }
    //типа сторис (по фидам - постам или по альбомам - хайлайтсам)
    public String getTypeAlbum() {
        return typeAlbum;
    }

    //тип обрезки картинки
    public String getTypeCrope() {
        return typeCrope;
    }

    //версия API
    public String getVersionAPI() {
        return versionAPI;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public String getloggedInPhone() {
        return loggedInPhone;
    }

    public int getmStrokeLineWidthDp() {
        return strokeLineWidthDp;
    }

    //tag для запуска диалога сторис
    public void initAndStartDialog(String tag) {
        // Clears loggedInCode so that loadOrCreateDeviceId reloads the stored code, then runs the
        // full init. The tag opens the dialog once showData reaches initDialog.
        Log.d(TAG, "initAndStartDialog tag: " + tag);

        dialogTag = tag;
        loggedInCode = null;
        FrisbuyDataInit();
    }

    public void initDialog(String tag) {
        // Pushes the current settings, hands over the parsed response, records the widget load
        // event and opens the dialog when a tag was requested. Any exception becomes an on-screen
        // error instead of propagating.
        try {
            setParamDialog();
            storyDialog.setResponse(response);
            sendAnalytics("frisbuy_sr_load", VIEW_NAME, VIEW_TITLE, "Загрузка виджета","", "", "", null, loggedInCode, "Android",  DimenUtils.getDeviceId());
            if (StringUtils.isNotEmpty(dialogTag)) {
                startDialog(dialogTag);

            }
        } catch (Exception e) {
            e.printStackTrace();
            showError("initDialog", e.getMessage());
        }
    }

    public boolean isAutoNextTest() {
        return autoNextTest;
    }

    public boolean isCubeShow() {
        return cubeShow;
    }

    public boolean isImageListShow() {
        return imageListShow;
    }


    public boolean isItemAutoSize() {
        return itemAutoSize;
    }

    public boolean isItemCaptionShow() {
        return itemCaptionShow;
    }

    public boolean isListCycle() {
        return listCycle;
    }

    public boolean isProgressShow() {
        return progressShow;
    }

    public boolean isScipVideo() {
        return scipVideo;
    }

    public boolean isStartInit() {
        return startInit;
    }


    public void loadData() {


        StringBuilder sbUrl  = new StringBuilder();
        try {

            sbUrl.append("v" + versionAPI + "/widget");
            sbUrl.append("?");
            sbUrl.append("embed_id=");
            sbUrl.append(embedId);
            ApiService api = apiClient.create(ApiService.class);

            Call<JsonObject> call = api.request(sbUrl.toString());
            Log.d(TAG, "loadData: " + sbUrl);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> apiCall, Response<JsonObject> apiResponse) {

                    Log.d(TAG, "Call<JsonObject> onResponse");

                    if (apiResponse.isSuccessful()) {
                        JsonObject json = apiResponse.body();

                        Gson gson = new Gson();
                        Log.d(TAG, "jsonResponse: " + json );

                        WidgetType widgetType = gson.fromJson(json, WidgetType.class);

                        if (widgetType != null && widgetType.getTypeCode() != null) {
                            // The server's type code replaces any typeAlbum set by XML or
                            // setTypeAlbum, and decides the stories-or-highlights branch that
                            // follows.
                            typeAlbum = widgetType.getTypeCode();
                            loadStories();

                        } else {
                            showError("NET", "NET: Ошибка в запросе: " + apiClient.baseUrl() + String.valueOf(sbUrl)+ ": type = null");
                        }
                    } else {
                        // Bad request.
                        showError("NET", "NET: Ошибка в запросе: " + apiClient.baseUrl() + String.valueOf(sbUrl)+ " " + apiResponse.message());
                        scheduleReload();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> apiCall, Throwable throwable) {
                    // No internet.
                    showError("NET", "NET: Ошибка в запросе или нет интернета: " + String.valueOf(sbUrl));
                    scheduleReload();
                }
            });
        } catch (Exception e) {
            // Exceptions while building or queuing the call are only logged: no error is shown and
            // no retry is scheduled.
            Log.d(TAG, "loadData sbUrl: " + sbUrl.toString());
            Log.d(TAG, "loadData exception: " + e.getMessage());
        }
    }

    /**
     * Empty hook, called by FrisbuyDataInit and at the start of privateClose. Overriders can
     * restore their own state here.
     */
    public void loadPreferences() {
    }

    /**
     * Empty hook that receives the getListClick string each time the dialog closes.
     */
    public void onCloseDialog(String listClick) {
    }

    public void onClickButton(String clickText, String clickUrl) {
        //клик на кнопку в диалоге
        if(frisbuyMainViewListener!=null)    frisbuyMainViewListener.clickButton(  clickText, clickUrl);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Each draw of this layout also asks the grid to redraw.
        gridView.invalidate();
    }

    public void onError(String info) {
        // Errors leave this view only through the listener; with no listener set they are dropped.
        if(frisbuyMainViewListener!=null)    {frisbuyMainViewListener.onError( info);}
    }

    /**
     * Empty hook that receives the click list after a successful load.
     */
    public void onLoadOk(String listClick) {
    }

    /**
     * Empty hook fed with layout and adapter diagnostics; override it to capture them.
     */
    public void onLog(String log) {
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Logs the raw MeasureSpec ints, which pack both mode and size, so they are not plain
        // pixel values.
        Log.d(TAG, "onMeasure w=" + widthMeasureSpec + " h=" + heightMeasureSpec);
    }

    /**
     * Empty hook called with the post id each time the dialog reports a post view.
     */
    public void onPostView(String id) {

    }

    public void onSelectProduct( ProductListItem product, boolean isSelect) {
        //выбор товара в диалоге
        if(frisbuyMainViewListener!=null)    frisbuyMainViewListener.selectProduct(  product, isSelect);

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the real size and rebuilds the adapter with it. Before data arrives the list is
        // empty and the rebuild returns early.
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        Log.d(TAG, "onSizeChanged w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh);

        imageAdapter = null;
        createImageMainAdapter(imageMainListItems, w, h);
    }

    public void refresh() {
        // Rebuilds the grid for the current size and forces it visible and opaque. The header is
        // hidden, and the loader is hidden only when items exist.
        int count = imageMainListItems.size();
        onLog("refresh: imageMainListItems.size(): " + StringUtils.intToString(count));

        if (viewWidth > 0 && viewHeight > 0) {
            imageAdapter = null;
            createImageMainAdapter(imageMainListItems, viewWidth, viewHeight);
            onLog("refresh: viewWidth: " + StringUtils.intToString(viewWidth)+" viewHeight: " + StringUtils.intToString(viewHeight));

        }
        if (count > 0) {
            setLoaderVisible(false);
        }
        gridView.invalidate();
        gridView.setAlpha(1f);
        headerImage.setVisibility(GONE);

        if(headerImage!=null){  headerImage.invalidate();}
        if(gridView!=null){  gridView.invalidate();}
        if(containerLayout!=null){  containerLayout.invalidate();}

        gridView.setVisibility(VISIBLE);
        gridView.setFocusable(true);
        onLog("refresh: ok! "+gridView.getWidth()+" "+gridView.getHeight()+" "+gridView.getX()+" "+gridView.getY());


    }

    public void savePreferences() {

    }

    public void sendAnalytics(String event, String view, String view_title, String category, String postId, String linkUrl, String linkText, String[] map, String clientId, String ostype, String device) {


        if(frisbuyMainViewListener!=null)    {
            frisbuyMainViewListener.frisbuyEvent(  event,  category, getEmbedId(), postId, map);
            frisbuyMainViewListener.frisbuyEvent(event,  category, getEmbedId(), postId, map, clientId, ostype, device  );
        }
        sendEventToServer(event,view,view_title, category, postId, linkUrl, linkText, clientId, ostype, device);

    }

    public void setAutoNextTest(boolean autoNextTest) {
        // Dialog-related setters store their value and then push every setting to the dialog again
        // through setParamDialog.
        this.autoNextTest = autoNextTest;
        setParamDialog();
    }

    public void setAutoStepTimerOff(boolean autoStepTimerOff) {
        // Writes the static field, so every instance sees the new value, but only this instance's
        // dialog is updated now.
        FrisbuyMainView.autoStepTimerOff = autoStepTimerOff;
        setParamDialog();

    }

    public void setCubeShow(boolean cubeShow) {
        this.cubeShow = cubeShow;
        setParamDialog();
    }

    public void setDebug(int debug) {
        this.debug = debug;
        setParamDialog();
    }

    public void setDeepLoadingAfterOpening(Integer deepLoadingAfterOpening) {
        this.deepLoadingAfterOpening = deepLoadingAfterOpening;
        setParamDialog();
    }

    public void setDeepLoadingWithoutOpening(Integer deepLoadingWithoutOpening) {
        this.deepLoadingWithoutOpening = deepLoadingWithoutOpening;
        setParamDialog();
    }

    public void setEmbedId(String embedId) {
        // Also changes the key for stored codes and click records and the dialog's cache key from
        // now on. Records kept under the old id are no longer read.
        this.embedId = embedId;
        setParamDialog();

    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
        setParamDialog();
    }

    public void setFillType(String fillType) {
        this.fillType = fillType;
        setParamDialog();
    }

    public void setFrisbuyMainViewListener(FrisbuyMainViewListener frisbuyMainViewListener) {
        this.frisbuyMainViewListener = frisbuyMainViewListener;
    }

    public void setImageListShow(boolean imageListShow) {
        this.imageListShow = imageListShow;
        setParamDialog();
    }

    public void setInteractionShow(Boolean interactionShow) {
        this.interactionShow = interactionShow;
        setParamDialog();

    }

    public void setItemAutoSize(boolean itemAutoSize) {
        // Layout setters only store their value. It applies on the next rebuild from
        // onSizeChanged, refresh, showData or a dialog close.
        this.itemAutoSize = itemAutoSize;
    }

    public void setItemCaptionShow(boolean itemCaptionShow) {
        this.itemCaptionShow = itemCaptionShow;
    }

    public void setItemCaptionTextSizeSp(int itemCaptionTextSizeSp) {
        this.itemCaptionTextSizeSp = itemCaptionTextSizeSp;
    }

    public void setItemHeightDp(Integer itemHeightDp) {
        this.itemHeightDp = itemHeightDp;
        setParamDialog();
    }

    public void setItemImgAspectRatio(float itemImgAspectRatio) {
        this.itemImgAspectRatio = itemImgAspectRatio;
    }

    public void setItemSpaceBetweenDp(Integer itemSpaceBetweenDp) {
        this.itemSpaceBetweenDp = itemSpaceBetweenDp;
    }

    public void setItemWeightDp(Integer itemWeightDp) {
        this.itemWeightDp = itemWeightDp;
        setParamDialog();
    }

    public void setListCycle(boolean listCycle) {
        this.listCycle = listCycle;
        setParamDialog();
    }
    //аутентификационный код пользователя
    public void setLoggedInCode(String loggedInCode) {
        // Only the field changes. The dialog picks it up on the next setParamDialog, and
        // FrisbuyDataInit overwrites it from storage.
        this.loggedInCode = loggedInCode;

    }

    //email пользователя
    public void setLoggedInEmail(String loggedInEmail) {
        this.loggedInEmail = loggedInEmail;

    }
    //идентификатор пользователя
    public void setLoggedInId(String loggedInId) {
        this.loggedInId = loggedInId;

    }
    //имя пользователя
    public void setLoggedInName(String loggedInName) {
        this.loggedInName = loggedInName;
    }

    public void setParamDialog(){
        // Pushes every setting to the dialog. The preload count set here is the pre-open value,
        // which startDialog replaces with deepLoadingAfterOpening. Returns early if the dialog is
        // not built yet, and turns exceptions into showError.
        try {
            if (storyDialog == null) return;
            storyDialog.setUserCode(loggedInCode);
            storyDialog.setThumbStripVisible(imageListShow);
            storyDialog.setProgressShown(progressShow);
            storyDialog.setOverlayEnabled(interactionShow);
            storyDialog.setSkipVideos(scipVideo);
            storyDialog.setLoopEnabled(listCycle);
            storyDialog.setFastSeek(autoNextTest);

            storyDialog.setAlbumType(getTypeAlbum());
            storyDialog.setCacheKey(getEmbedId());
            storyDialog.setRegionSeed(getRegionSeed());
            storyDialog.setPreloadCount(deepLoadingWithoutOpening);

            storyDialog.setBackgroundColor(fillColor);
            storyDialog.setFillType( fillType);
            storyDialog.setScreenshotEnabled(cubeShow);
            storyDialog.setSharedPaused(autoStepTimerOff);

        } catch (Exception e) {
            e.printStackTrace();
            showError("setParamDialog", e.getMessage());
        }
    }

    public void setProgressShow(boolean progressShow) {
        this.progressShow = progressShow;
        setParamDialog();
    }

    public void setRegionSeed(String regionSeed) {
        this.regionSeed = regionSeed;
        setParamDialog();

    }

    public void setScipVideo(boolean scipVideo) {
        this.scipVideo = scipVideo;
        setParamDialog();
    }

    public void setStartInit(boolean startInit) {
        this.startInit = startInit;
    }

    public void setStrokeLineWidthDp(int strokeLineWidthDp) {
        this.strokeLineWidthDp = strokeLineWidthDp;
        setParamDialog();
    }

    public void setTypeAlbum(String typeAlbum) {
        // loadData replaces this with the server's type code on each successful widget response.
        this.typeAlbum = typeAlbum;
        setParamDialog();
    }

    public void setTypeCrope(String typeCrope) {
        this.typeCrope = typeCrope;
        setParamDialog();
    }
    //версия API
    public void setVersionAPI(String versionAPI) {
        // Read by the next loadData and loadStories; it is not passed to the dialog.
        this.versionAPI = versionAPI;
    }


    public void setViewHeight(int viewHeight) {
        // Overwritten by onSizeChanged on the next layout pass.
        this.viewHeight = viewHeight;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }
    //номер телефона пользователя
    public void setloggedInPhone(String loggedInPhone) {
        this.loggedInPhone = loggedInPhone;
    }

    public void showPost() {
    }

    public void startDialog(String id) {
        // Switches preload to the after-opening count, opens the dialog at the given tag and sizes
        // its window. In portrait the window is full screen. In landscape it is a 9:16 column at
        // full height: a 2400 by 1080 display gives round(607.5) = 608 by 1080. Exceptions become
        // showError.
        try {

            Log.d(TAG, "startDialog tag: " + id);
            storyDialog.setPreloadCount(deepLoadingAfterOpening);
            storyDialog.setDebugLevel(debug);
            storyDialog.openByTag(id);
            DisplayMetrics dm = getDisplayMetrics();
            int displayWidth = dm.widthPixels;
            int displayHeight = dm.heightPixels;

            WindowManager.LayoutParams wmlp = null;
            Log.d("DIALOG", "displayWidth: " + displayWidth + " displayHeight: " + displayHeight);

            if (displayWidth > displayHeight) {
                wmlp = storyDialog.getWindow().getAttributes();
                wmlp.width = Math.round(displayHeight * 9f / 16f);
                wmlp.height = displayHeight;
            } else {
                wmlp = storyDialog.getWindow().getAttributes();
                wmlp.width = displayWidth;
                wmlp.height = displayHeight;
            }

            // FILL_VERTICAL stretches the window to the full height, whichever branch set its
            // width.
            wmlp.gravity = Gravity.FILL_VERTICAL;

            storyDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            showError("startDialog", e.getMessage());
        }
    }

}
