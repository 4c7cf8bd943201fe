package app.beacon.ui

import android.net.Uri

/** The content Uris picked as attachments during this run. */
class AttachmentCache {
    private val tracked = linkedSetOf<Uri>()

    fun track(uri: Uri) {
        synchronized(tracked) { tracked += uri }
    }
}
