/*
 * Registers component callbacks that report a landscape configuration as true and anything else as
 * false. When the activity is a LifecycleOwner, a lifecycle observer unregisters those callbacks
 * once the activity is destroyed.
 */
package orientation

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.res.Configuration
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tells a motion layout's owner when the activity turns between portrait and landscape, until the
 * activity is destroyed.
 */
object MotionLayoutOrientationChange {
    fun doOnOrientationChange(activity: Activity, onChange: (isHorizontal: Boolean) -> Unit) {
        val callbacks = object : ComponentCallbacks {
            // Portrait and undefined orientations both give false, so onChange fires on every
            // configuration change, not only on rotations.
            override fun onConfigurationChanged(newConfig: Configuration) =
                onChange(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

            // Low memory is ignored; the method exists only because ComponentCallbacks requires
            // it.
            override fun onLowMemory() = Unit
        }
        activity.registerComponentCallbacks(callbacks)
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = activity.unregisterComponentCallbacks(callbacks)
        })
    }
}
