/*
 * Maps an angle in degrees, counterclockwise from rightward, to a swipe direction.
 */
package gesture

enum class SwipeDirection {
  NOT_DETECTED,
  UP,
  DOWN,
  LEFT,
  RIGHT;

  companion object {
    fun fromAngle(angle: Double): SwipeDirection {
      // Ranges share endpoints and when picks the first match, so 45.0 is RIGHT, 135.0 UP, 225.0
      // LEFT and 315.0 DOWN. Values outside 0..360, such as NaN, give NOT_DETECTED.
      return when (angle) {
        in 0.0..45.0 -> RIGHT
        in 45.0..135.0 -> UP
        in 135.0..225.0 -> LEFT
        in 225.0..315.0 -> DOWN
        in 315.0..360.0 -> RIGHT
        else -> NOT_DETECTED
      }
    }
  }
}
