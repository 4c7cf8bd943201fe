/*
 * Base type that gives one read interface to a file, a document Uri or a plain content Uri.
 * fromUri chooses the subclass from the Uri scheme and, for content Uris, from isDocumentUri;
 * fromFile always wraps a File. Subclasses supply metadata and openInputStream2, and the shared
 * copy routines read from that stream. copyTo owns the output stream it is given and closes it
 * whether opening the input fails or the copy completes.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DocumentFileCompat {

    protected DocumentFileCompat(DocumentFileCompat parent) {
        this.parent = parent;
    }

    /**
     * Creates a DocumentFileCompat for the specified Uri.
     *
     * @return the created DocumentFileCompat
     */
    public static DocumentFileCompat fromUri(Context context, Uri uri) {
        // content Uris split on isDocumentUri; file Uris become RawDocumentFile; any other scheme,
        // including a null one, throws IllegalArgumentException.
        if ("content".equals(uri.getScheme())) {
            if (isDocumentUri(context, uri))
                return new ContentDocumentFile(null, context, uri);
            else
                return new ContentUriFile(null, context, uri);
        } else if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // A path that does not exist yet is accepted; only an existing directory is rejected.
            if (file.exists() && file.isDirectory())
                throw new IllegalArgumentException("Cannot create a DocumentFileCompat for a directory");

            return new RawDocumentFile(null, file);
        } else
            throw new IllegalArgumentException("Could not create a DocumentFileCompat for scheme:" +
                                               uri.getScheme());
    }

    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        // 1024 * 8 gives an 8192-byte buffer.
        final int BUFFER_SIZE = 1024 * 8;
        final byte[] buffer = new byte[BUFFER_SIZE];
        try {
            for (;;) {
                int count = input.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (count <= 0)
                    break;
                output.write(buffer, 0, count);
            }
        } finally {
            input.close();
            output.flush();
            // For file outputs the descriptor is synced so the data reaches storage before the
            // stream is closed.
            if (output instanceof FileOutputStream) ((FileOutputStream) output).getFD().sync();
            output.close();
        }

    }

    /**
     * Creates a DocumentFileCompat for the specified File.
     *
     * @return the created DocumentFileCompat
     */
    public static DocumentFileCompat fromFile(File file) {
        return new RawDocumentFile(null, file);
    }

    /**
     * Indicates whether the specified Uri is handled as a document Uri.
     */
    public static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentQueries.isDocumentUri(context, uri);
    }

    public void saveTo(File file) throws IOException {
        // The target file is created or truncated before the source is opened.
        copyTo(new FileOutputStream(file));
    }

    public void copyTo(OutputStream output) throws IOException {
        InputStream input;
        try {
            input = openInputStream2();
        } catch (IOException | RuntimeException e) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        copyStream(input, output);
    }

    public abstract boolean canRead();

    public abstract String getExtension();

    public abstract String getName();

    public abstract String getMimeType();

    public abstract Uri getUri();

    public abstract long getLength();

    public abstract InputStream openInputStream2() throws FileNotFoundException;

    private final DocumentFileCompat parent;
}
