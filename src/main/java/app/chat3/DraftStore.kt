package app.chat3

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.TimelineEvent

/** What the customer has begun and not yet sent: timeline events and picked attachments. */
internal class DraftStore {
    private val timeline = mutableListOf<TimelineEvent>()
    private val attachments = mutableListOf<Uri>()

    fun add(event: TimelineEvent) {
        timeline += event
    }

    fun events(): List<String> = timeline.map { it.name }

    fun addAttachment(uri: Uri) {
        attachments += uri
    }

    fun loadAttachments(): List<Uri> = attachments.toList()

    fun clear() {
        timeline.clear()
        attachments.clear()
    }
}
