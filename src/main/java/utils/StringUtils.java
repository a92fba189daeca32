/*
 * Small static helpers that accept null, so callers need no checks of their own; baseId and split
 * feed the id and colour parsing elsewhere in the library.
 */
package utils;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers shared by the whole library.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * The part of s from start to end, clipped to its length; null gives "".
     */
    public static String safeSubstring(String s, int start, int end) {
        if (s == null) return "";
        // Only the end is clipped: "abcdef" from 2 to 10 gives "cdef", and a start at or past the
        // clipped end gives "".
        int to = Math.min(end, s.length());
        return start >= to ? "" : s.substring(start, to);
    }

    /**
     * An id of any type as a string; null stays null.
     */
    public static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * At most max characters of s; null stays null.
     */
    public static String truncate(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * The post id of an item id "postId_mediaId"; an id without "_" is returned as it is.
     */
    public static String baseId(String id) {
        if (id == null) return null;
        int cut = id.indexOf('_');
        // Only the first "_" counts, so "101_1" gives "101" and "a_b_c" gives "a".
        return cut < 0 ? id : id.substring(0, cut);
    }

    public static String intToString(int i) {
        return Integer.toString(i);
    }

    /**
     * The pieces of s between separators; null gives none.
     */
    public static String[] split(String s, char separator) {
        // Pattern.quote makes the separator literal, so '.' or '|' split on that character rather
        // than acting as regex; as with String.split, trailing empty pieces are dropped.
        return s == null ? new String[0] : s.split(Pattern.quote(String.valueOf(separator)));
    }
}
