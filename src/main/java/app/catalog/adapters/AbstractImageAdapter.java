/*
 * Builds the rows of an image list or grid from ImageItem objects: each row shows an optional
 * title and either a remote image loaded through Picasso with a border transformation, or a
 * background drawn locally from the item's local path as a circle or rounded rectangle. getView
 * reuses row views through an ImageViewHolder kept as the view's tag. A click on a row reads the
 * item id back from the image tag, records it with setSelectedId and passes it to the subclass
 * through onItemSelected. Subclasses supply showPlaceholder, which runs before a remote load or
 * local drawing starts, and may override onLoadFinished. When colorMode is 1, the border colour
 * depends on whether the item's subtitle or price link has a file in the app cache directory, as
 * checked by isCached.
 */
package app.catalog.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Objects;

import imaging.BitmapUtils;

import transform.BorderTransformation;

import ru.dorsanex.R;
import ru.dorsanex.drawutils.MyImageView;

import utils.BackgroundParser;
import utils.StringUtils;

/**
 * Every styling field is public and is read again on each getView call, so a change affects only
 * the rows bound after it.
 */
public abstract class AbstractImageAdapter extends ArrayAdapter implements ListAdapter {

    /**
     * getCount, getItem and getView all index this list directly, so it must not shrink between
     * the count a list view reads and the positions it then binds.
     */
    public List<ImageItem> items;
    /**
     * All sizes are in pixels. minWidth and minHeight are applied to newly inflated rows.
     * imageWidth and imageHeight are the resize target for remote loads and the bitmap size for
     * local drawing. textSize is applied with COMPLEX_UNIT_PX. A colorMode of 1 replaces
     * strokeColor with a cache-status colour; any other value keeps strokeColor.
     */
    public int minHeight, minWidth, imageWidth, imageHeight, strokeWidth, textSize, colorMode;
    /**
     * For local drawing, only the exact string CropCircleTransformation selects the circle shape;
     * every other value gives a rounded rectangle. For remote loads the string is passed on to
     * BorderTransformation.
     */
    public String transformation;
    public int strokeColor;
    public boolean showText;

    /**
     * Before any settings are stored, every item marked queued has its remote URL removed from
     * Picasso's memory cache and its flag cleared, so the next bind fetches that URL again.
     */
    public AbstractImageAdapter(Context context,
                                List<ImageItem> items,
                                boolean singleColor,
                                int minWidth,
                                int minHeight,
                                int imageWidth,
                                int imageHeight,
                                String transformation,
                                int strokeColor,
                                int strokeWidth,
                                boolean showText,
                                int textSize,
                                int colorMode
    ) {

        super(context, R.layout.image_item, items);
        this.items = items;

        for (ImageItem imageItem : items) {
            if (imageItem.isQueued()) {
                Picasso.get().invalidate(imageItem.getRemoteUrl());
                imageItem.setQueued(false);
            }
        }

        this.context = context;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.transformation = transformation;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.showText = showText;
        this.textSize = textSize;
        this.colorMode = colorMode;

    }

    public ImageItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Binds the item at position to a row, inflating image_item only when no recycled view is
     * offered. The holder field is replaced on every call, so it refers only to the row bound most
     * recently.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageItem item = items.get(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.image_item, parent, false);
            holder = new ImageViewHolder();
            holder.image = convertView.findViewById(R.id.image);
            // This is set only at inflation, so a recycled view keeps the position it was first
            // created for.
            holder.position = position;
            holder.title = convertView.findViewById(R.id.title);

            convertView.setTag(holder);
            convertView.setMinimumHeight(minHeight);
            convertView.setMinimumWidth(minWidth);
            // The listener is attached once per inflated view and reads the id at click time, so
            // it follows whichever item the recycled view currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        try {
                            ImageViewHolder holder = (ImageViewHolder) (v.getTag());
                            // If the tag is missing or the cast fails, the exception is logged and
                            // the click ends before setSelectedId or onItemSelected runs.
                            String tag = holder.image.getTag().toString();
                            setSelectedId(tag);

                            onItemSelected(tag);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.d("ImageMainAdapter", "Exception: " + ex.getMessage());
                        }
                    }
                }
            });

        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }


        // With showText off, the title is cleared rather than hidden, so a recycled row never
        // shows the previous item's title.
        if (showText) {
            String title = item.getTitle();
            holder.title.setText(title);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            holder.title.setText("");
        }
        // The click listener reads this id back, so the tag must be set on every bind, including
        // rows whose image ends up cleared.
        holder.image.setTag(item.getId());
        if (!item.equals(null)) {
            if (StringUtils.isEqual(item.getTitle(), colorKey)) {
                Log.d("LOG", "setting color for " + colorKey);
            }
            String url = item.getRemoteUrl();
            String path = item.getLocalPath();
            int color = strokeColor;
            // in this mode the border color shows whether subtitle or price is cached
            if (colorMode == 1) {
                String link = item.getSubtitle();
                String priceLink = item.getPrice();
                if (isCached(link) || isCached(priceLink)) {
                    color = Color.GREEN;
                } else {
                    color = Color.RED;
                }
                // The flag is stored on the item itself, so the item stays bordered in later binds
                // even if colorMode changes.
                item.setBordered(true);
            }
            // A remote URL takes precedence, and the local path is drawn only when the URL is
            // empty. A load still pending for the row's previous item must not land on this one.
            Picasso.get().cancelRequest(holder.image);
            if (StringUtils.isNotEmpty(url)) {
                showPlaceholder();
                // The flag is read after the colorMode step above, so items in mode 1 always get a
                // border.
                boolean bordered = item.isBordered();
                try {
                    // Picasso shows the placeholder drawable while loading and error_image if the
                    // load fails. The image is resized to imageWidth by imageHeight and
                    // centre-cropped, and then BorderTransformation receives the chosen colour and
                    // stroke width. onLoadFinished runs only when the load succeeds.
                    Picasso.get().load(url).placeholder(R.drawable.placeholder)
                            .error(R.drawable.error_image).resize(imageWidth, imageHeight)
                            .centerCrop().transform(new BorderTransformation(transformation, bordered, color, strokeWidth)).into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            onLoadFinished();
                        }

                        @Override
                        public void onError(Exception e) { }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (StringUtils.isNotEmpty(path) && imageWidth > 0 && imageHeight > 0) {
                showPlaceholder();
                // The parse result supplies one or more colours and, for gradients, an
                // orientation. With zero colours neither branch below runs, and the image view is
                // not updated.
                BackgroundParser.ParsedBackground background = BackgroundParser.parse(path);
                // A circle is drawn into a square with the shorter side. For example, a 200 by 120
                // target gives a 120 by 120 bitmap.
                int minSide = Math.min(imageWidth, imageHeight);
                if (background.colors.length == 1) {
                    if (Objects.equals(transformation, "CropCircleTransformation")) {
                        // For minSide 120: the centre is at 60, the border circle has a radius of
                        // about 57.1 and the filled circle about 52.2, so a gap of about 5 px
                        // separates the fill from the stroke.
                        float radius = minSide / 2.0F;
                        float border = minSide / 2.1F;
                        Bitmap bg = Bitmap.createBitmap(minSide, minSide, Config.ARGB_8888);
                        Canvas bg_canvas = new Canvas(bg);
                        float center = radius;
                        float shade = minSide / 2.3F;
                        Paint objPaint = new Paint();
                        objPaint.setColor(background.colors[0]);
                        objPaint.setStyle(Style.FILL);
                        bg_canvas.drawCircle(center, center, shade, objPaint);
                        // The stroke is drawn after the fill, so it lies on top of it.
                        if (item.isBordered()) {
                            objPaint = new Paint();
                            objPaint.setColor(color);
                            objPaint.setStyle(Style.STROKE);
                            objPaint.setStrokeWidth(strokeWidth);
                            bg_canvas.drawCircle(center, center, border, objPaint);
                        }
                        holder.image.setImageBitmap(bg);
                        holder.image.setImageSize(minSide, minSide);
                    } else {
                        // The corner radius is one fifteenth of the shorter side; a 200 by 120
                        // image gets 8.
                        float cornerRadius = Math.min(imageWidth, imageHeight) / 15.0F;
                        Bitmap bg = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
                        Canvas bg_canvas = new Canvas(bg);
                        float center_w = imageWidth / 2.0F;
                        float center_h = imageHeight / 2.0F;
                        float shade_w = imageWidth / 2.3F;
                        float shade_h = imageHeight / 2.2F;
                        int startingPoint_w = Math.round(center_w - shade_w);
                        int startingPoint_h = Math.round(center_h - shade_h);
                        Paint objPaint = new Paint();
                        objPaint.setColor(background.colors[0]);
                        objPaint.setStyle(Style.FILL);
                        // For 200 by 120: startingPoint_w is round(100 − 86.96) = 13 and
                        // startingPoint_h is round(60 − 54.55) = 5. The fill is therefore inset by
                        // strokeWidth plus 6.5 horizontally and strokeWidth plus 2.5 vertically,
                        // inside the border drawn next.
                        bg_canvas.drawRoundRect(strokeWidth + startingPoint_w / 2.0F, strokeWidth + startingPoint_h / 2.0F, imageWidth - strokeWidth - startingPoint_w / 2.0F, imageHeight - strokeWidth - startingPoint_h / 2.0F, cornerRadius, cornerRadius, objPaint);
                        if (item.isBordered()) {
                            objPaint = new Paint();
                            objPaint.setColor(color);
                            objPaint.setStyle(Style.STROKE);
                            objPaint.setStrokeWidth(strokeWidth);
                            // An Android stroke is centred on its path, so with this strokeWidth
                            // inset the border covers from half a stroke to one and a half strokes
                            // in from each edge.
                            bg_canvas.drawRoundRect(strokeWidth, strokeWidth, imageWidth - strokeWidth, imageHeight - strokeWidth, cornerRadius, cornerRadius, objPaint);
                        }
                        holder.image.setImageBitmap(bg);
                        holder.image.setImageSize(imageWidth, imageHeight);
                    }
                } else if (background.colors.length >= 2) {
                    // Two or more colours become a GradientDrawable. It is rendered into a bitmap
                    // by setting its bounds and calling draw, because a drawable paints only
                    // inside its bounds.
                    GradientDrawable bg = new GradientDrawable(background.orientation, background.colors);
                    if (Objects.equals(transformation, "CropCircleTransformation")) {
                        bg.setShape(GradientDrawable.OVAL);
                        float radius = minSide / 2.0F;
                        float border = minSide / 2.1F;
                        Bitmap bg1 = Bitmap.createBitmap(minSide, minSide, Config.ARGB_8888);
                        Canvas bg1Canvas = new Canvas(bg1);
                        float center = radius;
                        float shade = minSide / 2.3F;
                        int startingPoint = Math.round(center - shade);
                        // For minSide 120: shade is about 52.17 and startingPoint is round(7.83) =
                        // 8, so the oval spans 8 to round(112.35) = 112, a 104 px circle centred
                        // in the square.
                        bg.setBounds(startingPoint, startingPoint, Math.round(startingPoint + shade * 2.0F), Math.round(startingPoint + shade * 2.0F));
                        bg.draw(bg1Canvas);
                        if (item.isBordered()) {
                            Paint objPaint = new Paint();
                            objPaint.setColor(color);
                            objPaint.setStyle(Style.STROKE);
                            objPaint.setStrokeWidth(strokeWidth);
                            bg1Canvas.drawCircle(center, center, border, objPaint);
                        }
                        holder.image.setImageBitmap(bg1);
                        holder.image.setImageSize(minSide, minSide);
                        // Local drawing is synchronous, so the finish hook runs as soon as the
                        // bitmap is set.
                        onLoadFinished();
                    } else {
                        bg.setShape(GradientDrawable.RECTANGLE);
                        float cornerRadius = Math.min(imageWidth, imageHeight) / 15.0F;
                        bg.setCornerRadius(cornerRadius);
                        Bitmap bg1 = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
                        Canvas bg1Canvas = new Canvas(bg1);
                        float center_w = imageWidth / 2.0F;
                        float center_h = imageHeight / 2.0F;
                        float shade_w = imageWidth / 2.3F;
                        float shade_h = imageHeight / 2.2F;
                        int startingPoint_w = Math.round(center_w - shade_w);
                        int startingPoint_h = Math.round(center_h - shade_h);
                        // For 200 by 120, the gradient spans 13 to round(186.91) = 187
                        // horizontally and 5 to round(114.09) = 114 vertically, close to the fill
                        // area of the single-colour branch.
                        bg.setBounds(startingPoint_w, startingPoint_h, Math.round(startingPoint_w + shade_w * 2.0F), Math.round(startingPoint_h + shade_h * 2.0F));
                        bg.draw(bg1Canvas);
                        if (item.isBordered()) {
                            Paint objPaint = new Paint();
                            objPaint.setColor(color);
                            objPaint.setStyle(Style.STROKE);
                            objPaint.setStrokeWidth(strokeWidth);
                            bg1Canvas.drawRoundRect(strokeWidth, strokeWidth, imageWidth - strokeWidth, imageHeight - strokeWidth, cornerRadius, cornerRadius, objPaint);
                        }
                        holder.image.setImageBitmap(bg1);
                        holder.image.setImageSize(imageWidth, imageHeight);
                        onLoadFinished();
                    }
                }
            } else {
                // With neither a URL nor a drawable path, the image is cleared so a recycled row
                // does not keep the previous item's picture.
                holder.image.setImageDrawable(null);
            }
        }
        return convertView;

    }

    /**
     * Because every row reports as disabled, the list view's own item-click handling does not
     * fire. Selection relies on the click listener set on each row view in getView.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int index) {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * With a single view type, any recycled row can be rebound at any position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Receives the clicked item's id after selectedId has been updated.
     */
    public abstract void onItemSelected(String tag);

    /**
     * Called just before a remote load starts or a local background is drawn, and never for rows
     * whose image is cleared.
     */
    public abstract void showPlaceholder();


    /**
     * Stored as the row view's tag. Its image and title views are looked up once, when the row is
     * inflated.
     */
    public class ImageViewHolder {
        public MyImageView image;
        public TextView title;
        public int position;
    }

    /**
     * Maps the link to a file name with BitmapUtils.getCacheKey and checks whether that file
     * exists directly inside the app cache directory. An empty link, a missing file or any
     * exception gives false.
     */
    public final boolean isCached(String link) {
        try {
            if (StringUtils.isNotEmpty(link)) {
                String key = BitmapUtils.getCacheKey(link);
                File cacheDir = context.getCacheDir();
                File f = new File(cacheDir.getPath() + "/" + key);
                if (f.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public ImageViewHolder holder;
    public Context context;
    public String selectedId = null;
    /**
     * getView only logs when an item's title equals this key; it does not change the drawing.
     */
    public String colorKey = "";

    /**
     * Empty by default. It is called after a successful remote load and after a gradient is drawn.
     */
    public void onLoadFinished() {

    }

    /**
     * Only records the id; no row is redrawn.
     */
    public void setSelectedId(String _selectedId) {
        selectedId = _selectedId;
    }

}
