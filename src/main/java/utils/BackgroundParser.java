/*
 * Turns a comma-separated colour spec into colours for a tile's GradientDrawable. Each piece is
 * trimmed and parsed with Color.parseColor, pieces it rejects are dropped, and the rest keep their
 * order.
 */
package utils;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a tile's colour spec: one colour ("#RRGGBB") for a solid tile, several comma-separated
 * colours for a top-to-bottom gradient. Parts that are not colours are left out.
 */
public final class BackgroundParser {

    private BackgroundParser() {
    }

    public static class ParsedBackground {
        public int[] colors;
        /**
         * parse leaves this as set, so several colours run from the first at the top to the last
         * at the bottom.
         */
        public GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
    }

    public static ParsedBackground parse(String spec) {
        List<Integer> colors = new ArrayList<>();
        for (String part : StringUtils.split(spec, ',')) {
            try {
                // Trimming lets "#FF0000, #0000FF" parse; with "#FF0000,bogus,#0000FF" the middle
                // piece throws and the result is red, then blue.
                colors.add(Color.parseColor(part.trim()));
            } catch (IllegalArgumentException e) {
                // not a colour
            }
        }
        ParsedBackground background = new ParsedBackground();
        background.colors = new int[colors.size()];
        for (int i = 0; i < background.colors.length; i++) background.colors[i] = colors.get(i);
        return background;
    }
}
