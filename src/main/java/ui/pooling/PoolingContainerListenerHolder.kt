package ui.pooling

internal class PoolingContainerListenerHolder {
    private val listeners = mutableListOf<PoolingContainerListener>()
    fun notifyReleased() {
        // Runs by index in reverse, so the most recently added listener is released first.
        for (i in listeners.lastIndex downTo 0) {
            listeners[i].onRelease()
        }
    }
}
