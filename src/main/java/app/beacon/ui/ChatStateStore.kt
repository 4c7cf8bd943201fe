/*
 * Checks attachments the user picks, copies them into app files, builds multipart parts for
 * uploading them, and streams downloaded response bodies into temporary files in the cache
 * directory. Validation always happens before any copy. The size, extension and location errors
 * reach the caller unchanged. Other failures during validation or copying become a
 * NetworkException carrying the generic attachment error text.
 */
package app.beacon.ui

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.FileTooLarge
import com.melvinia.beacon.internal.domain.model.InvalidExtension
import com.melvinia.beacon.internal.domain.model.InvalidFileLocation
import com.melvinia.beacon.internal.domain.model.NetworkException
import com.melvinia.beacon.internal.presentation.extensions.isValidExtension
import com.melvinia.beacon.internal.presentation.extensions.nameWithExtension
import documentfile.DocumentFileCompat
import model.ConversationRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.buffer
import okio.sink
import java.io.File
import java.io.FileNotFoundException

class ChatStateStore(
    private val repository: AttachmentFileManager,
    private val messages: LocalizedStrings
) {
    companion object {
        /**
         * The limit is decimal: a file of exactly 10,000,000 bytes passes, because the check uses
         * a strict greater-than.
         */
        const val MAX_ATTACHMENT_SIZE_BYTES = 10_000_000L
    }

    /**
     * The checks run in a fixed order, so a 12,000,000-byte file with a bad extension is reported
     * as FileTooLarge. Any other exception thrown while reading the length, the extension or the
     * URI check is turned into a NetworkException.
     */
    private fun validateAttachment(attachment: DocumentFileCompat) {
        try {
            if (attachment.length > MAX_ATTACHMENT_SIZE_BYTES) {
                throw FileTooLarge(messages.attachmentTooLarge(), attachment)
            }

            if (!attachment.isValidExtension) {
                val error = messages.invalidAttachmentExtension(attachment.extension)
                throw InvalidExtension(error, attachment)
            }

            if (repository.isInternalUri(attachment.uri)) {
                val error = messages.chatAttachmentUploadError()
                throw InvalidFileLocation(error, attachment)
            }
        } catch (exc: FileTooLarge) {
            throw exc
        } catch (exc: InvalidExtension) {
            throw exc
        } catch (exc: InvalidFileLocation) {
            throw exc
        } catch (exc: Exception) {
            throw NetworkException(messages.attachmentErrorText())
        }
    }

    fun saveToTempFile(fileName: String, body: ResponseBody): File {
        // This value is the target directory, not the file.
        val tmpFile = repository.ensureBeaconDir(repository.cacheDirectory())
        val ext = if (fileName.contains(".")) fileName.split(".") else listOf(fileName, "")
        // the temp file keeps the original name (padded to three characters) as prefix and its extension as suffix
        val name = File.createTempFile(ext[0].padEnd(3, '_'), ".${ext[1]}", tmpFile)
        val source = body.source()
        val sink = name.sink().buffer()
        try {
            // Each pass reads up to 8192 bytes into the sink's buffer and writes out full
            // segments, so memory stays bounded. Reading ends when read returns -1.
            while (source.read(sink.buffer, 8192) > -1) {
                sink.emitCompleteSegments()
            }
            sink.flush()
        } finally {
            // The nested finally closes the source even if closing the sink throws.
            try {
                sink.close()
            } finally {
                source.close()
            }
        }
        return name
    }

    suspend fun readAttachment(uri: Uri): ConversationRequest {
        val attachment = repository.resolveAttachment(uri)
        // Invalid files are rejected here, before anything is copied.
        validateAttachment(attachment)

        return try {
            val copied = repository.copyContentToFile(uri)
            // The request carries the copied file's string form together with the original
            // attachment's metadata.
            ConversationRequest(copied.toString(), attachment)
        } catch (ex: RuntimeException) {
            throw NetworkException(messages.attachmentErrorText())
        }
    }

    suspend fun clearCache() {
        repository.clearFiles()
    }

    fun createFormPart(
        uri: Uri,
        name: String? = null,
        fieldName: String = "attachments[]"
    ): MultipartBody.Part {
        // An explicit name overrides the attachment's own name and extension.
        val attachment = repository.resolveAttachment(uri)
        val filename = name ?: attachment.nameWithExtension()
        val mediaType = attachment.mimeType
        val path = uri.path

        // The request body reads from File(uri.path), so the path must name a readable file on
        // disk. Otherwise a FileNotFoundException is thrown.
        if (path == null || !attachment.canRead()) {
            throw FileNotFoundException("Could not read attachment $filename")
        }

        val requestFile = createRequestBody(path, mediaType)
        return MultipartBody.Part.createFormData(fieldName, filename, requestFile)
    }

    private fun createRequestBody(path: String, mediaType: String): RequestBody {
        // OkHttp's toMediaType throws IllegalArgumentException for a malformed type string. The
        // body reads the file when the request is written.
        return RequestBody.create(mediaType.toMediaType(), File(path))
    }
}
