package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's media store (the "media" content provider, not here). It keeps each
 * inserted row with a file of its own, opens that file for writing and reading, and serves a stored
 * image, by its mime type, as the source of its thumbnail.
 */
public class MediaStoreStandIn extends ContentProvider {
    final Map<Uri, ContentValues> m_Rows = new LinkedHashMap<Uri, ContentValues>();
    long m_NextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, m_NextId++);
        m_Rows.put(row, new ContentValues(values));
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        file(uri).delete();
        return m_Rows.remove(uri) != null ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!m_Rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media" + uri.getPath().replace('/', '_'));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = m_Rows.get(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    /**
     * The rows directly under uri, with the projected columns (only _id when none are given).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and sortOrder are ignored here, unlike the device's media store, which filters
        // and sorts.
        String[] columns = projection != null ? projection : new String[] {BaseColumns._ID};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Uri, ContentValues> row : m_Rows.entrySet()) {
            if (!ContentUris.removeId(row.getKey()).equals(uri)) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = columns[i].equals(BaseColumns._ID) ? ContentUris.parseId(row.getKey()) : row.getValue().get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated here, while the device's media store applies updates.
        return 0;
    }
}
