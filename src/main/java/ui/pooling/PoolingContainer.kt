package ui.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.i0_2
import androidx.core.view.j0_2
import androidx.customview.poolingcontainer.R

private val listenerHolderTag = R.id.pooling_container_listener_holder_tag
private val isPoolingTag = R.id.is_pooling_container_tag

/**
 * Each view yielded by j0_2.a for this view gets a release notification.
 */
fun View.disposeDescendants() {
    j0_2.a(this).forEach { view ->
        view.getListenerHolder().notifyReleased()
    }
}

fun ViewGroup.disposeGroupChildren() {
    i0_2.a(this).forEach { view ->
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

fun View.setPoolingContainer(value: kotlin.Boolean) {
    this.setTag(isPoolingTag, value)
}
