package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import app.logging.AppLog
import model.RatingStep
import app.chat3.RateChat

internal class ChatRatingReducer(
    coroutineConfig: MviCoroutineConfig,
    private val rateChatUseCase: RateChat
) : MviReducer<ChatRatingAction, ChatRatingState, ChatRatingEffect>(coroutineConfig) {
    override fun reducerName() = "ChatRatingReducer"

    private companion object {
        /**
         * This is the feedback length limit. Counters appear once 20 or fewer characters remain.
         */
        const val MAX_ALLOWED_TEXT_LENGTH = 500
        const val SHOW_LIMIT_AT_CHARS = 20
    }

    override fun initialState(): ChatRatingState = ChatRatingState()

    override fun restore(viewState: ChatRatingState) {
        AppLog.withTag("RatingMotion")
            .debug("render: ${viewState.step} | restoringState: true")
        // Restored in-progress steps re-request the rating UI before the state is applied.
        when (viewState.step) {
            RatingStep.RATING,
            RatingStep.ADDING_FEEDBACK_COLLAPSED,
            RatingStep.ADDING_FEEDBACK_EXPANDED -> {
                sendEvent(ChatRatingEffect.ShowRating)
            }
            else -> {}
        }
        setState(viewState)
    }

    override fun reduce(action: ChatRatingAction, previousState: ChatRatingState) {
        when (action) {
            is ChatRatingAction.SelectRating -> setState(
                previousState.copy(
                    step = RatingStep.RATING,
                    ratingId = action.ratingId
                )
            )
            is ChatRatingAction.SelectPositive -> setState(
                previousState.copy(
                    step = RatingStep.ADDING_FEEDBACK_COLLAPSED,
                    rating = ChatRatingState.Sentiment.POSITIVE
                )
            )
            is ChatRatingAction.SelectNeutral -> setState(
                previousState.copy(
                    step = RatingStep.ADDING_FEEDBACK_COLLAPSED,
                    rating = ChatRatingState.Sentiment.NEUTRAL
                )
            )
            is ChatRatingAction.SelectNegative -> setState(
                previousState.copy(
                    step = RatingStep.ADDING_FEEDBACK_COLLAPSED,
                    rating = ChatRatingState.Sentiment.NEGATIVE
                )
            )

            is ChatRatingAction.CollapseFeedback -> setState(
                previousState.copy(
                    step = RatingStep.ADDING_FEEDBACK_COLLAPSED
                )
            )
            is ChatRatingAction.ExpandFeedback -> setState(
                previousState.copy(
                    step = RatingStep.ADDING_FEEDBACK_EXPANDED
                )
            )
            is ChatRatingAction.SkipRatingStep -> setState(
                previousState.copy(
                    step = RatingStep.RATING_SKIPPED
                )
            )
            is ChatRatingAction.SubmitFeedback -> submitRating(previousState, action.feedback)
            is ChatRatingAction.Done -> emitRatingOutcome(previousState)
            is ChatRatingAction.Dismiss -> handleDismiss(previousState)
            is ChatRatingAction.SkipRating -> skipRating(previousState)
            is ChatRatingAction.UpdateFeedback -> updateFeedback(previousState, action.feedback)
        }
    }

    private fun skipRating(
        previousState: ChatRatingState
    ) {
        // The skipped step is applied to a copy only to pick the outcome. The state itself is not
        // updated.
        emitRatingOutcome(
            previousState.copy(step = RatingStep.RATING_SKIPPED)
        )
    }

    private fun updateFeedback(
        previousState: ChatRatingState,
        feedback: String?
    ) {
        // Null counts as empty, so null gives 500 remaining. Length is taken after trimming.
        val fb = (feedback ?: "").trim()
        val remainingChars = MAX_ALLOWED_TEXT_LENGTH - fb.length
        // For example, 485 chars leave 15 and show the counter, while 510 leave -10 and mark the
        // text invalid.
        val isNearLimit = remainingChars <= SHOW_LIMIT_AT_CHARS
        val isValid = remainingChars >= 0

        // Only publish a new state when something visible changes
        if (previousState.isNearLimit != isNearLimit ||
            previousState.isValid != isValid ||
            (isNearLimit && remainingChars != previousState.charactersRemaining)
        ) {
            setState(
                previousState.copy(
                    isValid = isValid,
                    charactersRemaining = remainingChars,
                    isNearLimit = isNearLimit
                )
            )
        }
    }

    private fun emitRatingOutcome(
        previousState: ChatRatingState
    ) {
        // Every step except RATING_SKIPPED reports Rated, including steps where no feedback was
        // sent.
        val ratingOutcome = if (previousState.step == RatingStep.RATING_SKIPPED) {
            RatingOutcome.Skipped
        } else {
            RatingOutcome.Rated
        }

        sendEvent(ChatRatingEffect.Finished(ratingOutcome))
    }

    private fun submitRating(
        previousState: ChatRatingState,
        feedback: String?
    ) {
        val cleanFeedback = feedback?.trim()

        // The sentiment is read from the current state when this block runs, not from previousState, and
        // checkNotNull throws if no sentiment has been selected.
        runAsync {
            val rateRating =
                when (checkNotNull(currentState().rating)) {
                    ChatRatingState.Sentiment.POSITIVE -> RateChat.Rating.POSITIVE
                    ChatRatingState.Sentiment.NEUTRAL -> RateChat.Rating.NEUTRAL
                    ChatRatingState.Sentiment.NEGATIVE -> RateChat.Rating.NEGATIVE
                }
            rateChatUseCase(rateRating, cleanFeedback)
        }

        // The trimmed feedback is stored alongside RATING_SENT, and this is not made conditional
        // on the rateChat call.
        setState(
            previousState.copy(
                step = RatingStep.RATING_SENT,
                feedback = cleanFeedback
            )
        )
    }

    private fun handleDismiss(previousState: ChatRatingState) {
        // Once submitted, the effect is a plain Dismiss. Otherwise Finished carries the outcome.
        if (previousState.isSubmitted) {
            sendEvent(ChatRatingEffect.Dismiss)
        } else {
            emitRatingOutcome(previousState)
        }
    }
}
