/*
 * Maps app files to content URIs and back. uriFor puts a file's absolute path into the URI path,
 * under the authority made of the package name plus ".files". openFile and query turn that path
 * back into a File through fileFor. getType only checks the path suffix, and insert, delete and
 * update always throw.
 */
package cn.belrario.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands the app's own files (files, cache, external files) to other apps by content URI, read
 * only, for the share chooser and the package installer.
 */
public final class SharedFileProvider extends ContentProvider {
    public static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files").path(file.getAbsolutePath()).build();
    }

    File fileFor(Uri uri) throws FileNotFoundException {
        try {
            // Canonicalizing resolves .. segments and symlinks first, so the root check below sees
            // where the file really is.
            File file = new File(uri.getPath()).getCanonicalFile();
            for (File root : new File[] {getContext().getFilesDir(), getContext().getCacheDir(), getContext().getExternalFilesDir(null)}) {
                // The appended separator stops a sibling directory such as files2 from matching
                // files, and it also excludes the root itself. getExternalFilesDir returns null
                // when that storage is unavailable, so a null root is skipped.
                if (root != null && file.getPath().startsWith(root.getCanonicalPath() + File.separator) && file.isFile()) {
                    return file;
                }
            }
        } catch (IOException e) {
            // I/O errors from canonicalizing are rethrown as FileNotFoundException, the only
            // checked exception the callers declare.
            throw new FileNotFoundException(e.getMessage());
        }
        throw new FileNotFoundException("Not a shared file: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the descriptor is always read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = fileFor(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            // An unknown or disallowed URI yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
