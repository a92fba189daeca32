/*
 * Maps a URL to a fixed-length file name: the MD5 of its UTF-8 bytes, written as 32 lowercase hex
 * characters. The same URL always gives the same name.
 */
package imaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names of cached media files.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * A file name made from the URL: the hex MD5 of it.
     */
    public static String getCacheKey(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps a leading zero, so every byte becomes exactly two characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires MD5 to be available, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
