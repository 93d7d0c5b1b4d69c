/*
 * Keeps bookmarks in one SQLite table through a single shared helper that db() opens lazily and
 * rebuilds when App hands out a different context. Reads go through query, which maps rows back to
 * Bookmark objects, and writes go through values, which maps the other way. The synced column
 * records whether the server has the row: save and update write the bookmark's own flag,
 * setBookmarkSynced only raises it, and getUnsyncedBookmarks returns rows still at 0. Save and
 * delete change the local row first and only then, if asked, call APIService.
 */
package com.callavia.android.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.App;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's bookmark table. Where a method takes a sync flag, true also sends the change to the
 * server through APIService.
 */
public class DbUtil extends SQLiteOpenHelper {

    private static final String TABLE = "bookmarks";

    /**
     * Shared by every static method; it is read and replaced only inside the synchronized db().
     */
    private static DbUtil helper;

    /**
     * The context this helper was opened with, compared by identity in db() against App's current
     * one.
     */
    private final Context context;

    private DbUtil(Context context) {
        super(context, "callavia.db", null, 1);
        this.context = context;
    }

    /**
     * Synchronized on the class, so two threads can't both find a stale helper and build two.
     * Every public method calls this anew, and on an already open helper getWritableDatabase hands
     * back the same open database.
     */
    private static synchronized SQLiteDatabase db() {
        // A reference check, so a new App instance makes the helper stale even though it is the
        // same class.
        if (helper == null || helper.context != App.getContext()) {
            if (helper != null) {
                helper.close();
            }
            helper = new DbUtil(App.getContext());
        }
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so there is at most one row per id, which matches
        // Bookmark.equals; synced defaults to 0, and query reads any nonzero value as true.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, date TEXT,"
                + " content_type TEXT, preview_url TEXT, media_url TEXT,"
                + " synced INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static List<Bookmark> getBookmarks() {
        return query(null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        return query("synced = 0");
    }

    public static boolean isBookmarked(String id) {
        // Counts matching rows, which the primary key keeps at 0 or 1.
        return DatabaseUtils.queryNumEntries(db(), TABLE, "id = ?", new String[]{id}) > 0;
    }

    /**
     * Stores the bookmark as it is; with sync, also adds it on the server, which marks the row
     * synced once accepted.
     */
    public static void saveBookmark(Bookmark bookmark, boolean sync) {
        // CONFLICT_REPLACE swaps out an existing row with the same id, so saving again overwrites
        // every column, synced included, with this bookmark's values.
        db().insertWithOnConflict(TABLE, null, values(bookmark), SQLiteDatabase.CONFLICT_REPLACE);
        if (sync) {
            APIService.addBookmark(bookmark, null);
        }
    }

    public static void updateBookmark(Bookmark bookmark) {
        // Matches by id only; when no row has that id nothing is written, whereas saveBookmark
        // would insert one.
        db().update(TABLE, values(bookmark), "id = ?", new String[]{bookmark.id});
    }

    public static void setBookmarkSynced(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        // Only the synced column changes; the other stored fields stay as they were.
        db().update(TABLE, values, "id = ?", new String[]{bookmark.id});
    }

    public static void deleteBookmark(Bookmark bookmark, boolean sync) {
        // The local row goes first, so the bookmark is gone locally even when the server call
        // fails or is never sent.
        db().delete(TABLE, "id = ?", new String[]{bookmark.id});
        if (sync) {
            APIService.removeBookmark(bookmark);
        }
    }

    private static ContentValues values(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("id", bookmark.id);
        values.put("title", bookmark.title);
        values.put("date", bookmark.date);
        values.put("content_type", bookmark.contentType);
        values.put("preview_url", bookmark.previewUrl);
        values.put("media_url", bookmark.mediaUrl);
        // The boolean is bound as 1 or 0, which query turns back into a boolean with != 0.
        values.put("synced", bookmark.synced);
        return values;
    }

    private static List<Bookmark> query(String selection) {
        List<Bookmark> bookmarks = new ArrayList<>();
        // A null selection reads every row. The date column is sorted as text, and SQLite sorts
        // NULL lowest, so undated rows come last. try-with-resources closes the cursor even when a
        // column lookup throws.
        try (Cursor cursor = db().query(TABLE, null, selection, null, null, null, "date DESC")) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                bookmark.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                bookmark.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                bookmark.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                bookmark.previewUrl = cursor.getString(cursor.getColumnIndexOrThrow("preview_url"));
                bookmark.mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                bookmark.synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) != 0;
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }
}
