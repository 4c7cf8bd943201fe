/*
 * A DocumentFileCompat for content Uris that DocumentsContract treats as documents. Readability
 * combines a permission check with a non-empty provider MIME type, and the extension is derived
 * from that MIME type rather than from the name. Nothing is cached: every metadata call queries
 * the content provider again.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Used for Uris that isDocumentUri accepts. All metadata comes from DocumentQueries.
 */
class ContentDocumentFile extends DocumentFileCompat {
    private Context context;
    private Uri uri;

    ContentDocumentFile(DocumentFileCompat parent, Context context, Uri uri) {
        super(parent);

        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean canRead() {
        return DocumentQueries.canRead(context, uri);
    }

    @Override
    public String getExtension() {
        // The extension comes from the provider's MIME type, so image/jpeg gives jpg whatever the
        // display name says.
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
        // A size the provider cannot report comes back as 0.
        return DocumentQueries.getSize(context, uri);
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(getUri());
    }
}
