package attachments;

import android.content.Context;
import android.net.Uri;

import com.melvinia.beacon.internal.presentation.extensions.AttachmentExtensionsKt;

import documentfile.DocumentFileCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import model.ConversationRequest;

/**
 * Converts a list of URI strings into {@link ConversationRequest} objects.
 *
 * Only URIs with a content or file scheme, as checked by {@link AttachmentExtensionsKt},
 * are kept; a {@link DocumentFileCompat} is resolved for each of them.
 */
public final class UriAttachmentMapper {

    private final Context context;

    public UriAttachmentMapper(Context context) {
        this.context = context;
    }

    /**
     * Parses a list of URI strings, resolves each to a [DocumentFileCompat],
     * and returns a list of [ConversationRequest] objects.
     * URIs with unsupported schemes are silently skipped.
     *
     * @param paths URI strings.
     * @return List of [ConversationRequest] for the kept URIs.
     */
    public final List buildAttachments(List paths) {
        // Pre-sized to the list's size.
        List uris = new ArrayList(CollectionsKt.collectionSizeOrDefault(paths, 10));
        for (Object path : paths) {
            // Each element must be a String; any other element type throws ClassCastException.
            uris.add(Uri.parse((String) path));
        }
        List validUris = new ArrayList();
        for (Object next : uris) {
            Uri uri = (Uri) next;
            // Only content and file URIs pass this filter, so resolveAttachment sees no other
            // scheme from here.
            if (AttachmentExtensionsKt.isContentScheme(uri) || AttachmentExtensionsKt.isFileScheme(uri)) {
                validUris.add(next);
            }
        }
        List result = new ArrayList(CollectionsKt.collectionSizeOrDefault(validUris, 10));
        for (Uri uri : (ArrayList<Uri>) validUris) {
            // The original URI text is kept even when the attachment resolves to null.
            result.add(new ConversationRequest(uri.toString(), resolveAttachment(uri)));
        }
        return result;
    }

    /**
     * Resolves a single URI to a [DocumentFileCompat]: content:// URIs through the
     * context, file:// URIs through their path.
     *
     * @param uri The Uri to resolve.
     * @return [DocumentFileCompat] for the URI, or null for other schemes or a missing path.
     */
    private final DocumentFileCompat resolveAttachment(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) return null;
        int hashCode = scheme.hashCode();
        // The hash is compared first and equals confirms it, so a scheme with a matching hash but
        // different text still returns null.
        if (hashCode != 3143036) {
            if (hashCode == 951530617 && scheme.equals("content")) {
                return DocumentFileCompat.fromUri(this.context, uri);
            }
        } else if (scheme.equals("file")) {
            String path = uri.getPath();
            // A file URI with no path gives null instead of a File built from null.
            if (path != null) {
                return DocumentFileCompat.fromFile(new File(path));
            }
        }
        return null;
    }
}
