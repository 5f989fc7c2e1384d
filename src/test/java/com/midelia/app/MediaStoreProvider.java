/*
 * Keeps in memory the rows inserted through a ContentResolver and backs each row with a file in
 * the cache directory, so tests can see what was inserted, updated, written and deleted. insert
 * hands out collection/1, collection/2 and so on. update merges into that row, and openFile
 * records the row's IS_PENDING before returning the file.
 */
package com.midelia.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the device's media provider: keeps the inserted rows and the files written to them. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Kept in insertion order; each entry is a copy of the caller's values.
     */
    final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Stays null until the first openFile.
     */
    Integer pendingWhenWritten;
    private long nextId = 1;

    File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(collection, nextId++);
        rows.put(uri, new ContentValues(values));
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merging lets a later IS_PENDING of 0 replace the 1 stored at insert.
        rows.get(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(uri) == null ? 0 : 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Read when the file is opened, so the value reflects the row during the write, not after
        // it.
        pendingWhenWritten = rows.get(uri).getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
