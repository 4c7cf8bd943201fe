package v0

import androidx.compose.runtime.snapshots.d_2

object SnapshotHandler {
    /**
     * Accepts any snapshot and returns without reading or changing it.
     */
    fun handle(snapshot: d_2) {
        // Intentionally does nothing with the snapshot.
    }
}
