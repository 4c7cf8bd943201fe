/*
 * Inflates the error layout and keeps its title, description, illustration and retry button as
 * fields. Unlike the bindings that wrap an existing root, this one does the inflating itself.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_view_error, the SDK's error and empty state. */
class ErrorViewBinding private constructor(root: View) {
    @JvmField val titleView: TextView = root.findViewById(R.id.errorTitle)
    @JvmField val descriptionView: TextView = root.findViewById(R.id.errorDescription)
    @JvmField val illustrationView: ImageView = root.findViewById(R.id.errorIllustration)
    @JvmField val retryButton: Button = root.findViewById(R.id.errorRetryButton)

    companion object {
        // When attachToParent is true, LayoutInflater returns the parent rather than the new view,
        // so the lookups search the parent, which by then holds the error views.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean) =
            ErrorViewBinding(inflater.inflate(R.layout.hs_beacon_view_error, parent, attachToParent))
    }
}
