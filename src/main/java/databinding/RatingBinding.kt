/*
 * Gathers the rating panel's views, the chat message list and the "chat ended" call-out from the
 * chat activity's root, so rating code can reach them as fields. Each lookup runs while the object
 * is constructed, and that includes the nested Callout, which searches the same root. The whole
 * tree must therefore be inflated before bind runs.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R

/** The chat rating's views in hs_beacon_activity_chat, with the chat's message list. */
class RatingBinding private constructor(root: View) {
    /** The "chat ended" call-out shown once the rating is sent or skipped. */
    class Callout(root: View) {
        /**
         * Callout searches the root it is given, so its heading, message and link come from the
         * same tree as the outer binding's views.
         */
        @JvmField val heading: TextView = root.findViewById(R.id.calloutHeading)
        @JvmField val message: TextView = root.findViewById(R.id.calloutMessage)
        @JvmField val link: Button = root.findViewById(R.id.calloutLink)
    }

    /**
     * The message list is kept here beside the rating views, so rating code can change the list
     * through the same object.
     */
    @JvmField val recyclerView: RecyclerView = root.findViewById(R.id.chatMessages)
    @JvmField val avatarView: AvatarView = root.findViewById(R.id.ratingAvatar)
    @JvmField val agentName: TextView = root.findViewById(R.id.ratingAgentName)
    /**
     * The three rating choices are image views rather than buttons, and whoever uses this binding
     * sets their click handling.
     */
    @JvmField val positiveButton: ImageView = root.findViewById(R.id.ratingPositive)
    @JvmField val neutralButton: ImageView = root.findViewById(R.id.ratingNeutral)
    @JvmField val negativeButton: ImageView = root.findViewById(R.id.ratingNegative)
    @JvmField val addFeedbackView: TextView = root.findViewById(R.id.ratingAddFeedback)
    @JvmField val feedbackField: EditText = root.findViewById(R.id.ratingFeedback)
    @JvmField val counterView: TextView = root.findViewById(R.id.ratingCounter)
    @JvmField val skipButton: Button = root.findViewById(R.id.ratingSkip)
    @JvmField val submitButton: Button = root.findViewById(R.id.ratingSubmit)
    /**
     * Built in a field initializer, so the call-out's lookups run during construction, after the
     * fields declared above it.
     */
    @JvmField val callout = Callout(root)

    companion object {
        @JvmStatic
        fun bind(root: View) = RatingBinding(root)
    }
}
