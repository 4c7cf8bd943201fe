/*
 * Turns a gesture's touch events into at most one SwipeDirection callback. ACTION_DOWN records the
 * start point. The first move that takes pointer 0 beyond the system touch slop reports the
 * start-to-current direction. Up or cancel reports NOT_DETECTED if no swipe occurred, then resets.
 */
package gesture

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Swipe detector detects various swipes along with determining its direction.
 * Swipe can be detected only once until all fingers are up on screen.
 */

class SwipeDetector(context: Context, private val listener: (SwipeDirection) -> Unit) {

    private val touchSlop: Int
    private var startX = 0f
    private var startY = 0f
    private var thresholdReached = false

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun angleBetween(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        // Screen y grows downward, so y1 - y2 makes upward motion positive. Adding π and then 180°
        // gives the atan2 angle plus 360°, reduced mod 360 into [0, 360). E.g. (100,100) to
        // (100,40) gives 90°, UP; to (160,100) gives 0°, RIGHT.
        val angle = atan2((y1 - y2).toDouble(), (x2 - x1).toDouble()) + Math.PI
        return (angle * 180.0 / Math.PI + 180.0) % 360.0
    }

    private fun detectDirection(x1: Float, y1: Float, x2: Float, y2: Float): SwipeDirection {
        val angle = angleBetween(x1, y1, x2, y2)
        return SwipeDirection.fromAngle(angle)
    }

    private fun distanceFromStart(event: MotionEvent): Float {
        val x = (event.getX(0) - startX)
        val y = (event.getY(0) - startY)
        return sqrt(x * x + y * y)
    }

    fun onTouchEvent(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // thresholdReached stops later moves in the same gesture from firing the listener
                // again.
                if (!thresholdReached && distanceFromStart(event) > touchSlop) {
                    thresholdReached = true
                    listener(detectDirection(startX, startY, event.x, event.y))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!thresholdReached) {
                    listener(SwipeDirection.NOT_DETECTED)
                }

                startX = 0f
                startY = 0f
                thresholdReached = false
            }
        }
    }
}
