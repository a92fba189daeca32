package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import imaging.RoundCorners;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void backgroundSpecs() {
        assertArrayEquals(new int[]{Color.RED}, BackgroundParser.parse("#FF0000").colors);
        BackgroundParser.ParsedBackground gradient = BackgroundParser.parse("#FF0000, #0000FF");
        assertArrayEquals(new int[]{Color.RED, Color.BLUE}, gradient.colors);
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, gradient.orientation);
        assertEquals(0, BackgroundParser.parse("not a colour").colors.length);
    }

    @Test
    public void stringRules() {
        assertEquals("101", StringUtils.baseId("101_7"));
        assertEquals("a1", StringUtils.baseId("a1"));
        assertEquals(30, StringUtils.truncate("A story title that is longer than thirty", 30).length());
        assertEquals("Short", StringUtils.truncate("Short", 30));
        assertNull(StringUtils.truncate(null, 30));
        assertEquals("ab", StringUtils.safeSubstring("ab", 0, 4));
        assertEquals("", StringUtils.safeSubstring(null, 0, 4));
    }

    @Test
    public void roundCornersLeavesTheCornersTransparent() {
        Bitmap source = Bitmap.createBitmap(100, 60, Bitmap.Config.RGB_565);
        source.eraseColor(Color.RED);
        Bitmap rounded = new RoundCorners(20, 0).transform(source);
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(0, Color.alpha(rounded.getPixel(99, 59)));
        assertEquals(Color.RED, rounded.getPixel(50, 30));
    }
}
