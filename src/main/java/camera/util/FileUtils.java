/*
 * Two static helpers: one makes sure a file's parent directory exists, the other reads a single
 * string column from a content URI.
 */
package camera.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import androidx.camera.core.Logger;

import java.io.File;

public final class FileUtils {

    /**
     * Returns true only if the parent already is a directory or mkdirs creates it. It returns
     * false for a path with no parent and for a parent that is a regular file.
     */
    public static boolean ensureParentDirectory(File file) {
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            return false;
        }
        if (parentFile.exists()) {
            return parentFile.isDirectory();
        }
        return parentFile.mkdirs();
    }

    public static String queryColumn(ContentResolver contentResolver, Uri uri, String columnName) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{columnName}, null, null, null);
            if (cursor == null) {
                return null;
            }
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow(columnName);
            // The moveToFirst result is ignored, so an empty cursor makes getString throw, and the
            // catch turns that into a logged null.
            cursor.moveToFirst();
            return cursor.getString(columnIndexOrThrow);
        } catch (RuntimeException e) {
            Logger.e("OutputUtil", String.format("Failed in getting absolute path for Uri %s with Exception %s", uri.toString(), e.toString()));
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
