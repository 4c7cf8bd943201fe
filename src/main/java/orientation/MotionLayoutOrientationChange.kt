package orientation

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.res.Configuration

/** Tells a motion layout's owner when the activity turns between portrait and landscape. */
object MotionLayoutOrientationChange {
    fun doOnOrientationChange(activity: Activity, onChange: (isHorizontal: Boolean) -> Unit) {
        activity.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) =
                onChange(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

            override fun onLowMemory() = Unit
        })
    }
}
