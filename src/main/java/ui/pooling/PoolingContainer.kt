package ui.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.children
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.R

private val listenerHolderTag = R.id.pooling_container_listener_holder_tag
private val isPoolingTag = R.id.is_pooling_container_tag

/**
 * Each view yielded by allViews for this view gets a release notification.
 */
fun View.disposeDescendants() {
    allViews.forEach { view ->
        view.getListenerHolder().notifyReleased()
    }
}

fun ViewGroup.disposeGroupChildren() {
    children.forEach { view ->
        view.getListenerHolder().notifyReleased()
    }
}

/**
 * A holder is created and tagged on first access, so every queried view gets one.
 */
private fun View.getListenerHolder(): PoolingContainerListenerHolder {
    return this.getTag(listenerHolderTag) as PoolingContainerListenerHolder? ?: run {
        PoolingContainerListenerHolder().also { this.setTag(listenerHolderTag, it) }
    }
}

/**
 * The listener is released when this view, or a view holding it, is disposed.
 */
fun View.addPoolingContainerListener(listener: PoolingContainerListener) {
    getListenerHolder().addListener(listener)
}

fun View.setPoolingContainer(value: kotlin.Boolean) {
    this.setTag(isPoolingTag, value)
}
