// The device's media provider (authority "media"), as the host plays it: it numbers the rows of each
// collection, keeps their values, and takes the bytes the app writes to each row.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaProvider extends ContentProvider {
    /** The rows the app inserted, by content URI, with their values and bytes. */
    public static final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    public static final Map<Uri, ByteArrayOutputStream> bytes = new HashMap<>();
    private final Map<Uri, Long> lastIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        long id = lastIds.merge(collection, 1L, Long::sum);
        Uri row = ContentUris.withAppendedId(collection, id);
        rows.put(row, new ContentValues(values));
        bytes.put(row, new ByteArrayOutputStream());
        shadowOf(getContext().getContentResolver()).registerOutputStream(row, bytes.get(row));
        return row;
    }

    @Override
    public int update(Uri row, ContentValues values, String selection, String[] selectionArgs) {
        if (!rows.containsKey(row)) return 0;
        rows.get(row).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri row, String selection, String[] selectionArgs) {
        return 0;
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
