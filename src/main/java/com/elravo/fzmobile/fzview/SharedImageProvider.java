/*
 * Read-only content provider for files in the app's private files directory. getUri builds the
 * address and openFile opens the named file read-only. getType derives the MIME type from the
 * file's extension. Queries, inserts, deletes and updates return null or 0.
 */
package com.elravo.fzmobile.fzview;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;

/**
 * Lets the app that the player shares with read the image that shareData saved in this app's
 * files, through a read grant on content://PACKAGE.sharedimage/FILE_NAME.
 */
public class SharedImageProvider extends ContentProvider {

    static Uri getUri(Context context, String fileName) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".sharedimage").appendPath(fileName).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing needs to be set up before openFile is called.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is used, so only files directly in the files directory can be
        // opened. The mode argument is ignored; the file always opens read-only, and a missing
        // file throws FileNotFoundException.
        return ParcelFileDescriptor.open(getContext().getFileStreamPath(uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // a.png gives image/png; an unknown or absent extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider answers only openFile and getType; this and the three methods below change
        // and return nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
