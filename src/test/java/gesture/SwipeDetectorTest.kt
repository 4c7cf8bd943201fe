/*
 * Checks that SwipeDetector reports exactly one direction through its callback for each down,
 * move, move, up gesture, and that the addPageChangeListener extension reports a ViewPager's
 * selected page.
 */
package gesture

import android.view.MotionEvent
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.extensions.addPageChangeListener

@RunWith(RobolectricTestRunner::class)
class SwipeDetectorTest {

    @Test
    fun reportsOneDirectionPerGestureAndNotDetectedForATap() {
        val seen = mutableListOf<SwipeDirection>()
        val detector = SwipeDetector(RuntimeEnvironment.getApplication()) { seen += it }
        // Each gesture moves twice by dx and dy, so the total travel is double: 200, 10 ends 400
        // right and 20 down, and is reported RIGHT.
        fun gesture(dx: Float, dy: Float) {
            detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            detector.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy, 0))
            detector.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100f + 2 * dx, 100f + 2 * dy, 0))
            detector.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100f + 2 * dx, 100f + 2 * dy, 0))
        }
        gesture(200f, 10f)
        // Screen y grows downward, so 400 up reads UP, 600 down reads DOWN and 300 left reads
        // LEFT; the longer axis decides.
        gesture(-5f, -200f)
        gesture(0f, 300f)
        gesture(-150f, 20f)
        // A 2-pixel move on each axis counts as a tap, and the callback still fires once, with
        // NOT_DETECTED.
        gesture(1f, 1f)
        assertEquals(listOf(SwipeDirection.RIGHT, SwipeDirection.UP, SwipeDirection.DOWN, SwipeDirection.LEFT, SwipeDirection.NOT_DETECTED), seen)
    }

    @Test
    fun pageChangeListenerRegistersItselfAndReportsTheSelectedPage() {
        val pager = ViewPager(RuntimeEnvironment.getApplication())
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: android.view.View, item: Any) = view === item
        }
        val selected = mutableListOf<Int>()
        pager.addPageChangeListener(onPageSelected = { selected += it })
        // Without smooth scrolling the page is selected at once, so onPageSelected fires a single
        // time, with 2.
        pager.setCurrentItem(2, false)
        assertEquals(listOf(2), selected)
    }
}
