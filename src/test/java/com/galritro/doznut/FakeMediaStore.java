/*
 * A content provider that tests register as the MediaStore. query serves the rows in pictures,
 * filtered by bucket; insert, openFile and update track each added image's values and its backing
 * cache file. The lists are static, so tests fill pictures through addPicture and read added and
 * addedFiles after the app writes. onCreate empties all three lists, so each new provider starts
 * with nothing.
 */
package com.galritro.doznut;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's MediaStore, as the tests play it: pictures in albums (buckets), and the images that the app adds.
 */
public class FakeMediaStore extends ContentProvider {
    /** _id, _data (path), bucket_id, bucket_display_name */
    static final List<String[]> pictures = new ArrayList<>();
    /**
     * Values from each insert, in order; the id in a returned URI is this list's index plus one.
     */
    static final List<ContentValues> added = new ArrayList<>();
    static final List<File> addedFiles = new ArrayList<>();

    @Override
    public boolean onCreate() {
        pictures.clear();
        added.clear();
        addedFiles.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> columns = List.of(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        for (String[] picture : pictures) {
            // Any non-null selection is treated as a bucket filter on selectionArgs[0]; a null
            // selection returns every picture.
            if (selection != null && !picture[2].equals(selectionArgs[0])) continue;
            Object[] row = new Object[projection.length];
            // Each projected column is looked up by its position in columns, so the cursor's
            // columns follow the caller's projection order.
            for (int i = 0; i < projection.length; i++) row[i] = picture[columns.indexOf(projection[i])];
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        added.add(new ContentValues(values));
        addedFiles.add(new File(getContext().getCacheDir(), "media-" + added.size()));
        // Ids start at 1: the first insert returns id 1, which openFile and update map back to
        // index 0.
        return ContentUris.withAppendedId(uri, added.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(addedFiles.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        added.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    static void addPicture(File file, String bucketId, String bucketName) throws IOException {
        pictures.add(new String[]{String.valueOf(pictures.size() + 1), file.getAbsolutePath(), bucketId, bucketName});
    }
}
