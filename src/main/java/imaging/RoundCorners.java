package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Rounds the corners of a bitmap, leaving them transparent, inset by margin.
 */
public class RoundCorners {
    private final int radius;
    private final int margin;

    public RoundCorners(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    /**
     * Returns an ARGB copy of source with rounded, transparent corners.
     */
    public Bitmap transform(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(margin, margin, source.getWidth() - margin, source.getHeight() - margin,
                radius, radius, paint);
        return out;
    }
}
