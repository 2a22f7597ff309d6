/*
 * Serves a single cached update package, updates/release.apk under the app cache directory, to
 * other apps as read-only content. Both openFile and query pass the URI through checkedFile. That
 * method accepts only the exact authority and path with no query or fragment and requires the file
 * to exist, so both fail alike for any other URI. Insert, delete and update always throw.
 */
package org.melterio.sitim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    private File checkedFile(final Uri uri) throws FileNotFoundException {
        // getContext is null before the provider is attached. Every mismatch is reported as
        // FileNotFoundException, so callers see one kind of failure.
        if (getContext() == null || !"org.melterio.sitim.updates".equals(uri.getAuthority())
                || !"/release.apk".equals(uri.getPath()) || uri.getQuery() != null
                || uri.getFragment() != null) throw new FileNotFoundException();
        final File file = new File(getContext().getCacheDir(), "updates/release.apk");
        // A directory or an absent file at this path is rejected, so the package must already be
        // written to the cache when its URI is opened or queried.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }
    @Override public ParcelFileDescriptor openFile(final Uri uri, final String mode)
            throws FileNotFoundException {
        // Modes such as "w" or "rw" are refused, which matches the read-only descriptor opened
        // below.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(checkedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Returned for any URI, including ones that checkedFile would reject.
     */
    @Override public String getType(final Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(final Uri uri, final String[] projection, final String selection,
                                  final String[] args, final String sortOrder) {
        try {
            // A rejected URI or missing file makes query return a null cursor instead of throwing.
            final File file = checkedFile(uri);
            // With no projection, the single row reports display name and size.
            final String[] columns = projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            final MatrixCursor cursor = new MatrixCursor(columns, 1);
            final MatrixCursor.RowBuilder row = cursor.newRow();
            // Requested columns other than these two get null. The size is read at query time from
            // the file as it currently is.
            for (String column : columns) row.add(OpenableColumns.DISPLAY_NAME.equals(column)
                    ? "Sitim-Messenger.apk" : OpenableColumns.SIZE.equals(column)
                    ? Long.valueOf(file.length()) : null);
            return cursor;
        } catch (FileNotFoundException e) { return null; }
    }
    @Override public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int delete(final Uri uri, final String where, final String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int update(final Uri uri, final ContentValues values, final String where,
                                final String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
