/*
 * Copies attachments from URIs into a "beacon" folder under the app's files directory, empties
 * that folder, and builds view intents for saved files. copyContentToFile runs on the IO
 * dispatcher: it passes the URI to resolveAttachment and saves the result into a new temp file
 * made by ensureBeaconDir's folder. clearFiles targets the same "beacon/" child, so it deletes
 * earlier copies.
 */
package app.beacon.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.presentation.extensions.isContentScheme
import documentfile.DocumentFileCompat
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttachmentFileManager(
    private val context: Context,
    private val cache: AttachmentCache
) {

    /**
     * Content-scheme URIs go through fromUri. Anything else is read as a plain file path, and a
     * URI with no path throws FileNotFoundException.
     */
    fun resolveAttachment(uri: Uri): DocumentFileCompat {
        val path = uri.path

        return if (uri.isContentScheme()) {
            DocumentFileCompat.fromUri(context, uri)
        } else {
            if (path == null) throw FileNotFoundException("Not found: $uri")
            DocumentFileCompat.fromFile(File(path))
        }
    }

    private fun filesDirectory(): File {
        return context.filesDir
    }

    fun cacheDirectory(): File {
        return context.cacheDir
    }

    private fun fileUriPrefix(): String {
        return buildString {
            context.filesDir.parentFile?.parent?.let { path ->
                append("file://")
                append(path)
            }

        }
    }

    /**
     * Return a directory on the disk for us to store attachments.
     *
     * @return the directory where attachments can be saved.
     */
    fun ensureBeaconDir(filesDirectory: File = filesDirectory()): File {
        // mkdir creates only the last level, so filesDirectory must already exist.
        val beaconDir = File(filesDirectory, "beacon/")
        if (!beaconDir.exists()) {
            beaconDir.mkdir()
        }

        return beaconDir
    }

    /**
     * Copy file contents from a content URI to a file inside "beacon" directory and return a file uri to it
     *
     * @param contentUri Source contentUri
     * @return A file uri to the copy contents
     */
    suspend fun copyContentToFile(contentUri: Uri): Uri {
        return withContext(Dispatchers.IO) {
            cache.track(contentUri)

            // resolveAttachment runs outside the try, so its FileNotFoundException reaches the
            // caller unchanged. Failures inside the try are rethrown as IOException.
            val document = resolveAttachment(contentUri)
            if (document.name != null) {
                try {
                    // createTempFile puts a random part between prefix and suffix, e.g.
                    // hs_12345.pdf for extension pdf, so repeated copies of one URI never
                    // overwrite each other.
                    val copiedFile = File.createTempFile(
                        "hs_",
                        ".${document.extension}",
                        ensureBeaconDir()
                    )

                    document.saveTo(copiedFile)

                    Uri.fromFile(copiedFile)
                } catch (exception: Exception) {
                    throw IOException("Exception copying content to file")
                }
            } else {
                // A document without a name yields null, and the elvis below turns that into an
                // IOException.
                null
            }
        } ?: throw IOException("Exception copying content to file")
    }

    suspend fun clearFiles(filesDirectory: File = filesDirectory()): File {
        return withContext(Dispatchers.IO) {
            val dir = File(filesDirectory, "beacon/")
            dir.mkdir()

            // Only direct children are removed. When listFiles returns null, nothing is deleted.
            dir.listFiles()?.forEach { subFile ->
                subFile.delete()
            }

            dir
        }
    }

    internal fun isInternalUri(uriToCheck: Uri): Boolean {
        val uriBase = fileUriPrefix()
        val uriString = uriToCheck.toString()
        return uriString.startsWith(uriBase)
    }

    companion object {
        fun createViewIntent(context: Context, file: File): Intent {
            // The authority must match a FileProvider declared for this package. getUriForFile
            // throws IllegalArgumentException if file lies outside that provider's configured
            // paths.
            val fileUri = FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".hs.beacon.attachmentsProvider",
                file
            )

            val extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Assigning flags replaces any earlier ones. The read grant is added afterwards so
                // the viewing app can open the content URI.
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            if (mimeType != null && mimeType.isNotEmpty()) {
                intent.setDataAndType(fileUri, mimeType)
            } else {
                intent.setDataAndType(fileUri, "*/*")
            }

            return intent
        }
    }
}
