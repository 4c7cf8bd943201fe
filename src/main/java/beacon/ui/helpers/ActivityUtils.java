/*
 * Static helpers for an Activity: read a string extra without nulls, finish with a result, test
 * orientation, launch the system document picker, and hand a local file to another app. openFile
 * turns a Uri's path into a FileProvider content Uri, guesses its MIME type from the extension and
 * wraps a view intent in a chooser. The picker's selection comes back through the Activity's
 * onActivityResult under request code 1009.
 */
package beacon.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.melvinia.beacon.internal.presentation.common.BeaconFileProvider;

import java.io.File;

public abstract class ActivityUtils {
    /**
     * A missing extra, or one stored under another type, yields the empty string, so callers never
     * receive null.
     */
    public static final String getExtraOrEmpty(Activity activity, String name) {
        String v = activity.getIntent().getStringExtra(name);
        if (v == null) {
            v = "";
        }
        return v;
    }

    /**
     * The result is set before finish so that the caller's onActivityResult receives it.
     */
    public static final void finishWithResult(Activity activity, int resultCode) {
        activity.setResult(resultCode);
        activity.finish();
    }

    public static final void finishWithResultExtras(Activity activity, int resultCode, Bundle data) {
        activity.setResult(resultCode, new Intent().putExtras(data));
        activity.finish();
    }

    /**
     * 2 is the value of Configuration.ORIENTATION_LANDSCAPE, so portrait or undefined orientation
     * gives false.
     */
    public static final boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == 2;
    }

    /**
     * Asks for exactly one openable document of any MIME type.
     */
    public static final void openDocumentPicker(Activity activity) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT"); //$NON-NLS-1$
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false); //$NON-NLS-1$
        intent.addCategory("android.intent.category.OPENABLE"); //$NON-NLS-1$
        intent.setType("*/*");        //$NON-NLS-1$
        activity.startActivityForResult(intent, 1009);
    }

    public static final void openFile(Activity activity, Uri uri) {
        // The Uri's path is read as a local file path and shared through the FileProvider whose
        // authority is the package name plus AUTHORITY_SUFFIX; getUriForFile throws if the file
        // lies outside that provider's configured paths.
        File temp = new File(uri.getPath());
        Uri contentUri = FileProvider.getUriForFile(
                activity,
                activity.getApplicationContext().getPackageName() + BeaconFileProvider.AUTHORITY_SUFFIX,
                temp
        );

        String extension = MimeTypeMap.getFileExtensionFromUrl(
                contentUri.toString()
        );
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent _intent;
        _intent = new Intent(Intent.ACTION_VIEW);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;

        _intent.setFlags(flags);

        // Let the chosen app read the shared content Uri
        _intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        _intent.setDataAndType(contentUri,
                (mimeType != null) && (mimeType.length() > 0) ?
                        mimeType : "*/*");  //$NON-NLS-1$
        activity.startActivity(Intent.createChooser(_intent,
                "Select an application to open the file")); //$NON-NLS-1$
    }
}
