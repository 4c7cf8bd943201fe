/*
 * A DocumentFileCompat for content Uris that are not document Uris. Name, MIME type and size are
 * queried from the provider through DocumentQueries on every call, the extension is mapped from
 * the MIME type, and readability is tested by actually opening a stream instead of checking
 * permissions.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class ContentUriFile extends DocumentFileCompat {
    private Context context;
    private Uri uri;

    ContentUriFile(DocumentFileCompat parent, Context context, Uri uri) {
        super(parent);

        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean canRead() {
        // Readability is probed by opening and closing a stream. Open failures, missing
        // permissions and a missing stream give false.
        try {
            InputStream in = openInputStream2();
            if (in == null) {
                return false;
            }
            // The probe stream is closed at once; only the success of opening it matters.
            in.close();
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    @Override
    public String getExtension() {
        // Extension follows the provider's MIME type, not the display name.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType());
    }

    @Override
    public String getName() {
        return DocumentQueries.getDisplayName(context, uri);
    }

    @Override
    public String getMimeType() {
        return DocumentQueries.getMimeType(context, uri);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long getLength() {
        // Zero when the provider reports no size.
        return DocumentQueries.getSize(context, uri);
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(getUri());
    }
}
