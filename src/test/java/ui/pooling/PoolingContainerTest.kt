/*
 * Checks, under Robolectric, which pooling-container listeners run and in what order when a
 * FrameLayout's two children are disposed, first through the parent and then through one child
 * alone. Each listener records its name in one shared list.
 */
package ui.pooling

import android.view.View
import android.widget.FrameLayout
import androidx.customview.poolingcontainer.PoolingContainerListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoolingContainerTest {

    @Test
    fun disposingCallsReleaseOnTheChildrenLastAddedFirst() {
        val context = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(context)
        val first = View(context)
        val second = View(context)
        parent.addView(first)
        parent.addView(second)
        val released = mutableListOf<String>()
        first.addPoolingContainerListener(PoolingContainerListener { released += "first" })
        second.addPoolingContainerListener(PoolingContainerListener { released += "second-a" })
        second.addPoolingContainerListener(PoolingContainerListener { released += "second-b" })

        parent.disposeGroupChildren()
        // Children are released in the order they were added, but one view's listeners run newest
        // first: second-b before second-a.
        assertEquals(listOf("first", "second-b", "second-a"), released)

        released.clear()
        // The listeners stay attached after disposal, and disposing first alone also runs first's
        // own listener.
        first.disposeDescendants()
        assertEquals(listOf("first"), released)
    }
}
