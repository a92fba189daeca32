/*
 * Static helpers built on the context's display metrics: dp-to-px and px-to-sp conversion, tinting
 * a progress bar, a device label for analytics, and measuring wrapped, centred text.
 */
package display;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ProgressBar;

import utils.MeasureResult;

/**
 * Unit conversions and measuring for the library's views.
 */
public final class DimenUtils {

    /**
     * No instances are made; every member is static.
     */
    private DimenUtils() {
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float dpToPx(Context context, float dp) {
        // For example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    public static float pxToSp(Context context, float px) {
        DisplayMetrics dm = getDisplayMetrics(context);
        // Divides by the density times the user's font scale. For example, 42 px at density 2 and
        // font scale 1.5 gives 14 sp.
        return px / (dm.density * context.getResources().getConfiguration().fontScale);
    }

    public static void setProgressColor(ProgressBar progressBar, int color) {
        // Only the indeterminate drawable is tinted.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    /**
     * The device's maker and model, sent with analytics events.
     */
    public static String getDeviceId() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Lays the text out at textSizeSp, wrapped at maxWidthPx, and returns the size it takes.
     */
    public static MeasureResult measureText(Context context, String text, int textSizeSp, int maxWidthPx) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getDisplayMetrics(context)));
        // The width is the single-line width of the text, capped at maxWidthPx and at least 1 px,
        // so the layout gets a positive width. Text longer than the cap wraps onto more lines,
        // which raises the returned height.
        int width = Math.max(1, Math.min(maxWidthPx, (int) Math.ceil(paint.measureText(text))));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        return new MeasureResult(width, layout.getHeight());
    }
}
