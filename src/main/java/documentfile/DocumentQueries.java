package documentfile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

/**
 * Thin wrappers over ContentResolver and DocumentsContract for reading a Uri's metadata. queryLong
 * and queryString project a single column and read it from the first row; an empty result, a null
 * value or any exception, including a provider that returns no cursor, yields the caller's
 * default, and the cursor is always closed. The public methods choose the column and the default
 * value.
 */
abstract class DocumentQueries {
    private static long queryLong(Context context,
                                  Uri uri,
                                  String column,
                                  long defaultValue)
    {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[] { column }, null, null, null);
            // Only the first row is read; further rows are ignored.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            } else {
                return defaultValue;
            }
        } catch (Exception failed) {
            // Any failure falls back to the default value.
            Log.w("DocumentFileCompat", "Failed query: " + failed);
            // The failure is logged under the DocumentFileCompat tag before the default is
            // returned.
            return defaultValue;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static String getDisplayName(Context context, Uri document) {
        // Null is the default, so callers get null when the provider has no display name.
        return queryString(context, document, OpenableColumns.DISPLAY_NAME, null);
    }

    private static String queryString(Context context,
                                      Uri uri,
                                      String column,
                                      String defaultValue)
    {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[] { column }, null, null, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            } else {
                return defaultValue;
            }
        } catch (Exception failed) {
            // Any failure falls back to the default value.
            Log.w("DocumentFileCompat", "Failed query: " + failed);
            return defaultValue;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static String getMimeType(Context context, Uri document) {
        ContentResolver resolver = context.getContentResolver();
        // Asks the provider directly; null when it reports no type.
        return resolver.getType(document);
    }

    public static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    // Readable when the app holds read permission for the Uri and the provider knows its type.
    public static boolean canRead(Context context, Uri document) {
        // checkCallingOrSelfUriPermission also passes when a calling process holds the grant
        // during an incoming IPC.
        return context.checkCallingOrSelfUriPermission(document, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED && !TextUtils.isEmpty(getMimeType(context, document));
    }

    public static long getSize(Context context, Uri document) {
        // Defaults to 0, so an unknown size and an empty file look the same.
        return queryLong(context, document, OpenableColumns.SIZE, 0);
    }
}
