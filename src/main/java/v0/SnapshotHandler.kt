package v0

import androidx.compose.runtime.snapshots.Snapshot

object SnapshotHandler {
    /**
     * Accepts any snapshot and returns without reading or changing it.
     */
    fun handle(snapshot: Snapshot) {
        // Intentionally does nothing with the snapshot.
    }
}
