/*
 * Paints the source through a BitmapShader into a new ARGB bitmap, so only the filled shape is
 * opaque and the rest stays transparent. An optional border stroke goes on top. key must change
 * whenever any constructor argument does, because Picasso caches transformed bitmaps under it.
 */
package transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Shapes a loaded thumbnail as AbstractImageAdapter shapes its colour tiles: "CropCircleTransformation"
 * crops it to a circle, anything else to a rounded rectangle; a bordered item also gets the border.
 * As Picasso asks of a transformation that returns a new bitmap, the source is recycled.
 */
public class BorderTransformation implements Transformation {
    private final String transformation;
    private final boolean bordered;
    private final int color;
    private final int strokeWidth;

    public BorderTransformation(String transformation, boolean bordered, int color, int strokeWidth) {
        this.transformation = transformation;
        this.bordered = bordered;
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Any other name, null included, gives the rounded rectangle; calling equals on the
        // literal avoids a null check.
        boolean circle = "CropCircleTransformation".equals(transformation);
        // A circle uses the largest centred square: a 300×200 source gives a 200×200 bitmap.
        int side = Math.min(source.getWidth(), source.getHeight());
        int width = circle ? side : source.getWidth();
        int height = circle ? side : source.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        // Centres the source: for 300×200 in a 200 square the shift is (-50, 0), cutting 50 px off
        // each side; for a rectangle it is zero.
        shift.setTranslate((width - source.getWidth()) / 2f, (height - source.getHeight()) / 2f);
        shader.setLocalMatrix(shift);
        fill.setShader(shader);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(color);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(strokeWidth);
        // Corners grow with the shorter side: side 150 gives radius 10.
        float cornerRadius = side / 15.0F;
        if (circle) {
            canvas.drawCircle(side / 2f, side / 2f, side / 2f, fill);
            // The border circle sits slightly inside the edge: side 210 gives radius 100, 5 px in
            // from the fill's 105.
            if (bordered) canvas.drawCircle(side / 2f, side / 2f, side / 2.1F, border);
        } else {
            canvas.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, fill);
            if (bordered) {
                // Inset by strokeWidth, so the stroke, which is centred on its path, stays inside
                // the bitmap.
                canvas.drawRoundRect(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth,
                        cornerRadius, cornerRadius, border);
            }
        }
        // Comes after all drawing, because the shader reads from source while drawing.
        source.recycle();
        return out;
    }

    @Override
    public String key() {
        return "border(" + transformation + "," + bordered + "," + color + "," + strokeWidth + ")";
    }
}
