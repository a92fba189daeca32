/*
 * Checks BackgroundParser and StringUtils rules. One colour gives one entry, two comma-separated
 * colours give a top-to-bottom gradient, and unparseable text gives an empty colour array rather
 * than an error. baseId drops everything from the underscore on and leaves ids without one as they
 * are; truncate caps the length and passes null through; safeSubstring clamps an end past the
 * string and turns null into an empty string.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
}
