/*
 * Turns an id into its numeric post part: baseId cuts at the first "_", so "123_456" parses as
 * 123, and a non-numeric part such as "abc" gives null.
 */
package utils;

/**
 * Number parsing for ids.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The number of a post id ("123", or "123_456" for a post's media); null when there is none.
     */
    public static Long parse(String id) {
        try {
            return Long.valueOf(StringUtils.baseId(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
