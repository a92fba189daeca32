/*
 * Keeps small per-install records in the app's private SQLite database: named properties per key,
 * each post's click and refresh flags per embed, picture sizes per URL, and a log of sent answers.
 * Every public call goes through readRow or write, which open the database, run one statement and
 * close it again, so no connection is held between calls. Keyed records are written by deleting
 * the old row and then inserting the new one, which acts as a replace; sent answers are only ever
 * inserted.
 */
package utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;

/**
 * Reads and writes the library's tables in frisbuy.db (FrisbuyMainView creates them): properties,
 * which posts were seen, picture sizes, and the answers sent.
 */
public final class CacheStore {

    private CacheStore() {
    }

    /**
     * Whether a post was clicked (seen) and whether its thumbnail asks to be reloaded; 0 when unknown.
     */
    public static class CacheEntry {
        public int click;
        public int refresh;
    }

    private static SQLiteDatabase open(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.openOrCreateDatabase("frisbuy.db", Context.MODE_PRIVATE, null);
    }

    /**
     * The columns of the first row the query gives, or null.
     */
    private static String[] readRow(Context context, String sql, String... args) {
        SQLiteDatabase db = open(context);
        // try-with-resources closes the cursor before the finally block closes the database; every
        // column is read as a string, so callers parse numbers themselves.
        try (Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) return null;
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
            return row;
        } finally {
            db.close();
        }
    }

    private static void write(Context context, String sql, Object... args) {
        SQLiteDatabase db = open(context);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }

    public static String readProperty(Context context, String keyId, String name) {
        String[] row = readRow(context, "SELECT value FROM property WHERE key_id = ? AND name = ?", keyId, name);
        return row == null ? null : row[0];
    }

    public static void writeProperty(Context context, String keyId, String name, String value) {
        // Delete then insert acts as a replace, so repeated writes for one key and name leave a
        // single row holding the last value.
        write(context, "DELETE FROM property WHERE key_id = ? AND name = ?", keyId, name);
        write(context, "INSERT INTO property (key_id, name, value) VALUES (?, ?, ?)", keyId, name, value);
    }

    /**
     * The click state of a post of an embed; a post without a row gives click 0 and refresh 0.
     */
    public static CacheEntry readPostClick(Context context, String embedId, String postId) {
        String[] row = readRow(context, "SELECT click, refresh FROM post_click WHERE embed_id = ? AND post_id = ?",
                embedId, postId);
        CacheEntry entry = new CacheEntry();
        if (row != null) {
            // readRow returns both columns as strings, so they are parsed back into ints here.
            entry.click = Integer.parseInt(row[0]);
            entry.refresh = Integer.parseInt(row[1]);
        }
        return entry;
    }

    public static void writePostClick(Context context, String embedId, String postId, int click, int refresh) {
        write(context, "DELETE FROM post_click WHERE embed_id = ? AND post_id = ?", embedId, postId);
        write(context, "INSERT INTO post_click (embed_id, post_id, click, refresh) VALUES (?, ?, ?, ?)",
                embedId, postId, click, refresh);
    }

    public static void saveImageSize(Context context, String url, int width, int height) {
        write(context, "DELETE FROM urlinfo WHERE url = ?", url);
        write(context, "INSERT INTO urlinfo (url, width, height) VALUES (?, ?, ?)", url, width, height);
    }

    /**
     * The stored size of a picture, or null when it is unknown.
     */
    public static Point getImageSize(Context context, String url) {
        String[] row = readRow(context, "SELECT width, height FROM urlinfo WHERE url = ?", url);
        // The first column is the width and the second the height, so a stored 80×40 picture gives
        // Point(80, 40).
        return row == null ? null : new Point(Integer.parseInt(row[0]), Integer.parseInt(row[1]));
    }

    /** Records an answer sent for a post: its type and the answer or the picked id. */
    public static void writeSend(Context context, String embedId, String postId, String type, String interId) {
        // No delete comes first, so each call adds a row and earlier answers for the same post
        // stay.
        write(context, "INSERT INTO send (embed_id, post_id, type, inter_id) VALUES (?, ?, ?, ?)",
                embedId, postId, type, interId);
    }
}
