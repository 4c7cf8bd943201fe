package app.beacon.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.presentation.extensions.imageUrlNameAndExtension

/**
 * Saves a URL into the public Downloads directory through the system DownloadManager and calls
 * back once that download completes. Each call registers its own receiver before enqueueing, then
 * stores the returned id in it. The receiver unregisters itself after handling its own completion.
 */
class FileDownloader(private val context: Context) {
    companion object {
        const val DOWNLOAD_IMAGE_DEFAULT_NAME = "image.png"
    }

    fun enqueueDownload(url: String, onComplete: () -> Unit) {
        val downloadReceiver = DownloadCompleteReceiver(onComplete)

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        ContextCompat.registerReceiver(context, downloadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val request = DownloadManager.Request(Uri.parse(url))
        // If the URL yields no name, the file is saved as "image.png".
        val name = url.imageUrlNameAndExtension() ?: DOWNLOAD_IMAGE_DEFAULT_NAME
        request.setTitle(name)
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadReceiver.downloadId = manager.enqueue(request)
    }

    class DownloadCompleteReceiver(
        private val onComplete: () -> Unit
    ) : BroadcastReceiver() {
        /**
         * Stays -1 until enqueueDownload stores the id that DownloadManager returns.
         */
        var downloadId: Long = -1L

        override fun onReceive(context: Context, intent: Intent) {
            // Only the completion broadcast for this receiver's own download is handled.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action &&
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId
            ) {
                // The callback runs before unregistering. Completions for other downloads leave
                // the receiver registered.
                onComplete()
                context.unregisterReceiver(this)
            }
        }
    }
}
