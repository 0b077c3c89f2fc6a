package com.galronor.android.photostudio.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host's media store (authority "media"), which Robolectric lacks: one SQLite table of the
 * media rows, each with its content path (images/media, images/thumbnails) and its _data file path.
 * The program removes rows of deleted files; rows come from the media scanner, which this host
 * does not run.
 */
public class HostMediaStore extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, content TEXT, _data TEXT)");
        return true;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] args = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[selectionArgs.length] = uri.getPath();
        return mDb.delete("media", "(" + selection + ") AND content = ?", args);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }
}
