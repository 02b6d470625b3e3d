/*
 * Media provider on an in-memory SQLite table; unlike the platform provider, delete and update
 * change nothing and return 0, and getType gives null.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's media library (the "media" provider), on SQLite: the columns that
 * MainActivity.getSongs reads. Tests register it for MediaStore.AUTHORITY and fill it with insert,
 * as the phone's media scanner would.
 */
public class MediaLibrary extends ContentProvider {
    SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " duration INTEGER, _data TEXT, is_music INTEGER DEFAULT 1)");
        return true;
    }
    @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
        return db.query("audio", proj, sel, args, null, null, sort);
    }
    @Override public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, db.insert("audio", null, v)); }
    @Override public String getType(Uri u) { return null; }
    @Override public int delete(Uri u, String sel, String[] args) { return 0; }
    @Override public int update(Uri u, ContentValues v, String sel, String[] args) { return 0; }
}
