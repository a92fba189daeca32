/*
 * Holds one ImageView that fills the sticker, so the picture takes whatever size the sticker is
 * given. loadImage fetches the picture with Picasso; once it is in the view, it reads the bitmap's
 * pixel size and passes it to onImageSize, which subclasses override. renderSticker loads the same
 * URL into the view again.
 */
package poll.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.sticker.StickerItem;
import ru.dorsanex.response.PictureSticker;
import ui.PictureParam;

/**
 * A picture laid over a story. loadImage loads it to learn its size, which it reports through
 * onImageSize; renderSticker shows it.
 */
public class PictureSticker2 extends StickerItem {
    public PictureParam pictureParam = new PictureParam();
    public ImageView imageView;

    public PictureSticker2(Context context) {
        super(context);
        imageView = new ImageView(context);
        // FIT_XY stretches the picture to the sticker's bounds without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFormParam(PictureParam pictureParam) {
        this.pictureParam = pictureParam;
    }

    /**
     * Told the size of the picture at url; saveToDb says whether it was just measured.
     */
    public void onImageSize(String url, int initWidth, int initHeight, boolean saveToDb) {
    }

    /** Loads the picture and reports its size through onImageSize(url, w, h, true). */
    public void loadImage(PictureSticker pict) {
        Picasso.get().load(pict.pictureUrl).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // The size reported is the pixel size of the bitmap as Picasso put it in the view.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                onImageSize(pict.pictureUrl, bitmap.getWidth(), bitmap.getHeight(), true);
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /** Shows the picture at width × height px. */
    public void renderSticker(PictureSticker pict, int width, int height) {
        // Only the URL is used here; the width and height arguments are not applied, so the size
        // comes from the sticker's own layout.
        Picasso.get().load(pict.pictureUrl).into(imageView);
    }
}
