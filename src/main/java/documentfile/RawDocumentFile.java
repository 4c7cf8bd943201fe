package documentfile;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

class RawDocumentFile extends DocumentFileCompat {
    private File file;

    RawDocumentFile(DocumentFileCompat parent, File file) {
        super(parent);

        this.file = file;
    }

    private static String mimeTypeFromName(String name) {
        String mimeType = "application/octet-stream"; //$NON-NLS-1$
        // Lowercasing with Locale.ROOT makes Photo.JPG look up jpg and give image/jpeg; README has
        // no dot and keeps application/octet-stream.
        int separator = name.lastIndexOf('.');
        if (separator >= 0) {
            String extension = name.substring(separator + 1).toLowerCase(Locale.ROOT);
            String loaded = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (loaded != null)
                mimeType = loaded;
        }

        return mimeType;
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public String getExtension() {
        String name = file.getName();
        int separator = name.lastIndexOf('.');
        // A dot at index 0 does not count, so .nomedia has no extension, while archive.tar.gz
        // gives gz with its case kept.
        if (separator > 0)
            return name.substring(separator + 1);
        else
            return "";
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getMimeType() {
        if (file.isDirectory())
            return null;
        else
            return mimeTypeFromName(file.getName());
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public long getLength() {
        // A missing file reports length 0.
        return file.length();
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
