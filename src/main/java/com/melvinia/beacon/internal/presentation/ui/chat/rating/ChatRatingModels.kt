package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.os.Parcel
import android.os.Parcelable
import model.RatingStep

internal sealed class ChatRatingAction {
    data class SelectRating(val ratingId: Int) : ChatRatingAction()
    object SelectPositive : ChatRatingAction()
    object SelectNeutral : ChatRatingAction()
    object SelectNegative : ChatRatingAction()
    object CollapseFeedback : ChatRatingAction()
    object ExpandFeedback : ChatRatingAction()
    object SkipRatingStep : ChatRatingAction()
    data class SubmitFeedback(val feedback: String?) : ChatRatingAction()
    object Done : ChatRatingAction()
    object Dismiss : ChatRatingAction()
    object SkipRating : ChatRatingAction()
    data class UpdateFeedback(val feedback: String?) : ChatRatingAction()
}

internal enum class RatingOutcome { Rated, Skipped }

internal sealed class ChatRatingEffect {
    object ShowRating : ChatRatingEffect()
    data class Finished(val outcome: RatingOutcome) : ChatRatingEffect()
    object Dismiss : ChatRatingEffect()
}

/** The rating's state: the step, the sentiment picked and the feedback's length against its limit. */
internal data class ChatRatingState(
    val step: RatingStep = RatingStep.IDLE,
    val ratingId: Int? = null,
    val rating: Sentiment? = null,
    val isValid: Boolean = true,
    val charactersRemaining: Int = 500,
    val isNearLimit: Boolean = false,
    val feedback: String? = null,
) : Parcelable {
    enum class Sentiment { POSITIVE, NEUTRAL, NEGATIVE }

    val isSubmitted: Boolean get() = step == RatingStep.RATING_SENT

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(step.name)
        out.writeValue(ratingId)
        out.writeString(rating?.name)
        out.writeInt(if (isValid) 1 else 0)
        out.writeInt(charactersRemaining)
        out.writeInt(if (isNearLimit) 1 else 0)
        out.writeString(feedback)
    }

    companion object CREATOR : Parcelable.Creator<ChatRatingState> {
        @Suppress("DEPRECATION")
        override fun createFromParcel(source: Parcel) = ChatRatingState(
            RatingStep.valueOf(source.readString()!!), source.readValue(Int::class.java.classLoader) as Int?,
            source.readString()?.let { Sentiment.valueOf(it) }, source.readInt() == 1, source.readInt(), source.readInt() == 1,
            source.readString(),
        )

        override fun newArray(size: Int) = arrayOfNulls<ChatRatingState>(size)
    }
}
