/*
 * Drops calls to throttle that arrive within intervalMillis of the last action that actually ran.
 */
package app.beacon.ui

class Throttle(private val intervalMillis: Long = 1000L) {

  private var lastRunTime: Long = 0

  fun throttle(action: () -> Unit) {
    val currentTime = System.currentTimeMillis()
    // Zero means nothing has run yet. Skipped calls leave lastRunTime alone, so with 1000 ms a run
    // at 5000 blocks calls up to 6000 inclusive.
    if (lastRunTime == 0L || (currentTime - lastRunTime) > intervalMillis) {
      lastRunTime = currentTime
      action()
    }
  }
}
