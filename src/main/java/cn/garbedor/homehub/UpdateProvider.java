/*
 * Serves one file, the update package in the app's files directory, to other apps through this
 * content provider, read-only. Any other path and any other open mode fail with
 * FileNotFoundException. Queries return null, insert throws, and delete and update report zero
 * rows.
 */
package cn.garbedor.homehub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified update package, filesDir/updates/ready.apk, read-only under
 * content://cn.garbedor.homehub.updates/apk/ready.apk for the system installer (AppUpdater.install).
 */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Both checks must pass. A path other than /apk/ready.apk fails, and so does any mode
        // other than exactly "r", such as "rw" or "w"; the URI is the exception message.
        if (!"/apk/ready.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "updates/ready.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the package-archive type for every URI, not only the served path.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("只读"); }

    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
