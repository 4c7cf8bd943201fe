package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.recyclerview.widget.RecyclerView

import chatstate.RatingStage

import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatRatingListener
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel

import databinding.RatingBinding

import di.SdkKoinComponent

import eventflow.EventFlow

import extensions.applySimpleTextWatcher
import extensions.bindButton
import extensions.focus
import extensions.hide
import extensions.hideSoftKeyboard
import extensions.isAlive
import extensions.show
import extensions.showSoftKeyboard
import extensions.unfocus

import logging.Logger

import app.chat.ui.AuthorUi

import orientation.MotionLayoutOrientationChange

import org.koin.core.component.inject
import org.koin.core.qualifier.named

import app.beacon.ui.ColorResolver
import app.beacon.ui.LocalizedStrings

import util.exhaustive

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

internal class ChatRatingView private constructor(
    private val layout: MotionLayout,
    private val listener: ChatRatingListener
) : MviView<RatingState, RatingEvent>, SdkKoinComponent {

    /**
     * Views are looked up from the motion layout's parent, not from the layout itself.
     */
    private val binding = RatingBinding.bind(layout.parent as View)

    /**
     * The named qualifier selects the rating view model among the injected MviViewModel bindings.
     */
    private val store: MviViewModel by inject(named("CV_CHAT_RATING"))
    private val strings: LocalizedStrings by inject()
    private val labels: ColorResolver by inject()

    private val events = EventFlow<RatingEffect>()

    override val viewModel: MviViewModel
        get() = store

    val stateLiveData: LiveData<RatingEffect>
        get() = events.asFlow().asLiveData()

    private val layoutListener = object : TransitionAdapter() {
        override fun onTransitionCompleted(layout: MotionLayout?, currentId: Int) {
            // -1 is MotionLayout's unset id, so there is no resolved state to react to.
            if (currentId == -1) return

            val isKeyboardStated = isFeedbackState(currentId)

            // The add-feedback transition is enabled only while a feedback state is showing and
            // disabled in every other state.
            setSendButtonEnabled(isKeyboardStated)

            binding.feedbackField.isEnabled = isKeyboardStated

            when (currentId) {
                addFeedbackStateId -> {
                    if (isActivityAlive()) {
                        return
                    }
                    focusFeedback()
                }
                addFeedbackLandscapeStateId -> focusFeedback()
                ratingSelectedStateId -> viewModel.dispatchAction(RatingAction.RatingSelected)
            }
        }

        override fun onTransitionStarted(layout: MotionLayout?, startId: Int, endId: Int) {
            // The keyboard is dropped for any transition that is not heading to a feedback state,
            // and for every transition once the activity is no longer alive.
            if (!isActivityAlive() || !isFeedbackState(endId)) {
                hideFeedbackKeyboard()
            }
        }
    }
    /**
     * This is the total dy scrolled while the tracker's state is not idle; scrollByHeightDiff
     * reads it.
     */
    private var scrollDelta = AtomicInteger(0)
    /**
     * The listener is created once and reused, because removing it only works when it is the same
     * instance that was added.
     */
    private val layoutChangeListenerProvider = lazy {
        View.OnLayoutChangeListener { view, _, _, _, bottom, _, _, _, oldBottom ->
            onLayoutChanged(view, bottom, oldBottom)
        }
    }
    /**
     * Kept as one instance for the same reason: the scroll listener removed must be the one that
     * was added.
     */
    private val scrollListenerProvider = lazy { RatingScrollTracker() }

    init {
        registerTransitions()
        initialBind()
        bindClicks()
    }

    override fun reactTo(event: RatingEvent) {
        when (event) {
            is RatingEvent.EffectReceived -> handleEffect(event.effect)
            is RatingEvent.DiscardPrompt -> {
                showDiscardDialog()
            }
            is RatingEvent.ObserveTransitions -> observeTransitions()
        }
    }

    override fun render(state: RatingState) {
        renderState(state)
        when (state.stage) {
            RatingStage.IDLE -> Unit
            RatingStage.RATING -> showRating()
            RatingStage.ADDING_FEEDBACK_COLLAPSED -> showAddFeedbackCollapsed()
            RatingStage.ADDING_FEEDBACK_EXPANDED -> showFeedbackExpanded()
            RatingStage.RATING_SENT -> showRatingSent()
            RatingStage.RATING_SKIPPED -> showRatingSkipped()
        }.exhaustive
    }

    fun saveState(outState: Bundle) {
        viewModel.saveState(outState)
    }

    fun restoreState(inState: Bundle?) {
        viewModel.restoreState(inState)
    }

    fun setAgent(author: AuthorUi) {
        dispatchAgentChanged(author)
    }

    fun requestRating() {
        viewModel.dispatchAction(RatingAction.RatingRequested)
    }

    private fun handleEffect(effect: RatingEffect) {
        // Both the transition listener and the scroll listeners are detached before the effect is
        // emitted, so no further layout or scroll callbacks follow it.
        layout.removeTransitionListener(layoutListener)
        setScrollListening(false)
        events.emit(effect)
    }

    private fun setSendButtonEnabled(isEnabled: Boolean) {
        layout.getTransition(rateChatAddFeedbackTransitionId)
            .apply { setEnable(isEnabled) }
    }

    private fun isFeedbackState(currentId: Int) =
        currentId == addFeedbackStateId ||
            currentId == addFeedbackLandscapeStateId

    private fun onAddFeedbackClick(view: View) {
        dispatchFeedbackClick()
    }

    private fun onLayoutTransitionChanged(isHorizontal: Boolean) {
        if (!isActivityAlive())
            return

        val currentState = layout.getCurrentState()
        // An orientation change swaps the feedback state for its portrait or landscape
        // counterpart. All other states stay as they are.
        when {
            // ADD_FEEDBACK
            isHorizontal && currentState == addFeedbackStateId ->
                layout.g0(addFeedbackLandscapeStateId)

            // ADD_FEEDBACK_LANDSCAPE
            !isHorizontal && currentState == addFeedbackLandscapeStateId ->
                layout.g0(addFeedbackStateId)
        }
    }

    private fun bindAgent(state: RatingState) {
        state.author?.run {
            binding.avatarView.renderAvatarOrInitials(initials, photo)
            binding.agentName.text = strings.chatRatingLabel(
                name = displayName
            )
        }
    }

    private fun setScrollListening(enable: Boolean) {
        val recyclerView = binding.recyclerView
        if (enable) {
            recyclerView.addOnLayoutChangeListener(getLayoutChangeListener())
            recyclerView.addOnScrollListener(getScrollListener())
        } else {
            recyclerView.removeOnLayoutChangeListener(getLayoutChangeListener())
            recyclerView.removeOnScrollListener(getScrollListener())
        }
    }

    private fun getScrollListener() = scrollListenerProvider.value

    private fun getLayoutChangeListener() = layoutChangeListenerProvider.value

    // Compensates the list's scroll position when its height changes
    private fun onLayoutChanged(view: View?, bottom: Int, oldBottom: Int) {
        // A positive value means the list got shorter. For example, oldBottom 1200 and bottom 900
        // give 300, and the list is scrolled down by 300.
        val heightDiff = oldBottom - bottom
        if (abs(heightDiff) > 0 && view != null) {
            // The scroll is posted so it runs after the current layout pass, not in the middle of
            // it.
            view.post { scrollByHeightDiff(heightDiff, view) }
        }
    }

    private fun scrollByHeightDiff(heightDiff: Int, view: View) {
        // When the list grows by more than the accumulated scroll, the list moves back only by
        // scrollDelta. For example, a heightDiff of -300 with a scrollDelta of -100 scrolls by
        // -100, while a scrollDelta of -400 scrolls by -300.
        if (heightDiff <= 0 && abs(scrollDelta.get()) < abs(heightDiff)) {
            view.scrollBy(0, scrollDelta.get())
            return
        }
        view.scrollBy(0, heightDiff)
    }

    private fun onFeedbackFocused(clickedView: View) {
        if (isActivityAlive() &&
            layout.getCurrentState() == addFeedbackStateId
        ) {
            layout.g0(addFeedbackLandscapeStateId)
            (clickedView as EditText).run {
                focus()
                showSoftKeyboard()
            }
        }
    }

    private fun renderState(state: RatingState) {
        updateRatingIcons(state)
        bindAgent(state)
        bindRatingSummary(state)
    }

    private fun showRating() {
        // The listeners are attached before the layout moves to the chat-ended state and the rate
        // transition is set, so callbacks from that transition reach layoutListener.
        observeTransitions()
        setScrollListening(true)

        listener.onRatingStarted()

        layout.run {
            g0(chatEndedStateId)
            setTransition(rateChatTransitionId)
            d0()
        }
    }

    private fun onFeedbackSkipClick(view: View) {
        dispatchReset()
    }

    private fun bindRatingSummary(state: RatingState) {
        // The submit button's enabled state and the counter's text and tint come from the state on
        // every render.
        binding.submitButton.isEnabled = state.isSubmitEnabled
        binding.counterView.apply {
            text = state.count.toString()
            val tint = ColorStateList.valueOf(ContextCompat.getColor(context, state.tintRes))
            backgroundTintList = tint
            if (state.isCounterVisible) {
                if (visibility == View.INVISIBLE) show()
            } else {
                hide(removeFromFlow = true)
            }
        }
    }

    private fun bindTextTint() {
        binding.submitButton.bindButton(labels)
        binding.callout.link.bindButton(labels)
    }

    private fun onSubmitClick(clickedView: View) {
        submitFeedback()
    }

    private fun updateRatingIcons(state: RatingState) {
        // Each selection sets all three icons, so exactly one shows as on. Any other selection
        // leaves the icons unchanged.
        when (state.selection) {
            RatingState.RatingOption.POSITIVE -> setPositiveSelected()
            RatingState.RatingOption.NEUTRAL -> setNeutralSelected()
            RatingState.RatingOption.NEGATIVE -> setNegativeSelected()
            else -> Unit
        }
    }

    private fun bindStrings() {
        binding.apply {
            addFeedbackView.hint = strings.chatRatingCommentsPlaceholder()
            feedbackField.hint = strings.chatRatingCommentsPlaceholder()
            skipButton.text = strings.chatRatingSkip()
            submitButton.text = strings.chatRatingButton()

            callout.heading.text = strings.chatEndCalloutHeading()
            callout.message.text = strings.chatEndCalloutMessage()
            callout.link.text = strings.chatEndCalloutLink()
        }
    }

    private fun onNeutralClick(clickedView: View) {
        dispatchNeutralClick()
    }

    private fun initialBind() {
        bindStrings()
        bindTextTint()
    }

    private fun onPositiveClick(clickedView: View) {
        dispatchPositiveClick()
    }

    private fun showFeedbackExpanded() {
        // Scroll compensation stops while feedback is expanded, and the send transition is enabled
        // before the layout moves.
        setScrollListening(false)
        setSendButtonEnabled(true)
        layout.g0(addFeedbackStateId)
    }

    private fun onNegativeClick(clickedView: View) {
        dispatchNegativeSelected()
    }

    private fun dispatchNegativeSelected() {
        viewModel.dispatchAction(RatingAction.NegativeSelected)
    }

    private fun setNegativeSelected() {
        binding.negativeButton.setImageResource(R.drawable.hs_beacon_ic_rating_negative_on)
        binding.neutralButton.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        binding.positiveButton.setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
    }

    private fun setNeutralSelected() {
        binding.negativeButton.setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
        binding.neutralButton.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_on)
        binding.positiveButton.setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
    }

    private fun setPositiveSelected() {
        binding.negativeButton.setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
        binding.neutralButton.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        binding.positiveButton.setImageResource(R.drawable.hs_beacon_ic_rating_positive_on)
    }

    /**
     * Returns false when the layout's context is not an Activity.
     */
    private fun isActivityAlive() =
        (getContext() as? Activity)?.isAlive() ?: false

    private fun getContext(): Context = layout.getContext()

    private fun bindClicks() {
        binding.run {
            positiveButton.setOnClickListener(::onPositiveClick)
            neutralButton.setOnClickListener(::onNeutralClick)
            negativeButton.setOnClickListener(::onNegativeClick)
            // This view stays disabled until showAddFeedbackCollapsed enables it.
            addFeedbackView.isEnabled = false
            addFeedbackView.setOnClickListener(::onAddFeedbackClick)
            feedbackField.setOnClickListener(::onFeedbackFocused)
            skipButton.setOnClickListener(::onFeedbackSkipClick)
            submitButton.setOnClickListener(::onSubmitClick)
            callout.link.setOnClickListener(::onCalloutLinkClick)

            feedbackField.apply {
                applySimpleTextWatcher { editable ->
                    addFeedbackView.setText(editable)
                    viewModel.dispatchAction(RatingAction.FeedbackChanged(editable.toString()))
                }
            }
        }
    }

    private fun showDiscardDialog() {
        AlertDialog.Builder(layout.context)
            .setTitle(R.string.hs_beacon_chat_rating_discard_changes_message)
            .setPositiveButton(R.string.hs_beacon_chat_rating_discard_changes_button_positive) { dialog, which ->
                onDiscardConfirmed(dialog, which)
            }
            .setNegativeButton(R.string.hs_beacon_chat_rating_discard_changes_button_negative) { dialog, which ->
                dismissDialog(dialog, which)
            }
            .show()
    }

    private fun showAddFeedbackCollapsed() {
        binding.addFeedbackView.isEnabled = true
        layout.g0(ratingSelectedStateId)
    }

    private fun focusFeedback() {
        binding.feedbackField.run {
            focus()
            showSoftKeyboard()
        }
    }

    private fun showRatingSent() {
        layout.g0(ratingSentStateId)
    }

    private fun hideFeedbackKeyboard() {
        binding.feedbackField.run {
            unfocus()
            hideSoftKeyboard()
        }
    }

    private fun registerTransitions() {
        (getContext() as? Activity)?.run {
            MotionLayoutOrientationChange
                .doOnOrientationChange(this) { isHorizontal -> onLayoutTransitionChanged(isHorizontal) }
        }
    }

    private fun observeTransitions() {
        Logger.tag("RatingMotion").log("observeTransitionChanges")
        layout.addTransitionListener(layoutListener)
    }

    private fun showRatingSkipped() {
        layout.g0(skipRatingStateId)
    }

    private fun dispatchReset() {
        viewModel.dispatchAction(RatingAction.Reset)
    }

    private fun dispatchFeedbackClick() {
        viewModel.dispatchAction(RatingAction.FeedbackClicked)
    }

    private fun dispatchNeutralClick() {
        viewModel.dispatchAction(RatingAction.NeutralClicked)
    }

    private fun dispatchPositiveClick() {
        viewModel.dispatchAction(RatingAction.PositiveClicked)
    }

    private fun onCalloutLinkClick(clickedView: View) {
        dispatchCalloutLinkClick()
    }

    private fun dispatchCalloutLinkClick() {
        viewModel.dispatchAction(RatingAction.CalloutLinkClicked)
    }

    private fun onDiscardConfirmed(dialog: DialogInterface, which: Int) {
        viewModel.dispatchAction(RatingAction.DiscardConfirmed)
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun submitFeedback() {
        binding.feedbackField.run {
            // Focus is cleared before the field's current text is sent as the feedback.
            unfocus()
            viewModel.dispatchAction(RatingAction.SubmitFeedback(this.text.toString()))
        }
    }

    private fun dispatchAgentChanged(author: AuthorUi) {
        viewModel.dispatchAction(RatingAction.AgentChanged(author))
    }

    companion object {

        private val chatEndedStateId = R.id.hs_beacon_chat_header_cs_chat_ended_rate
        private val addFeedbackStateId = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback
        private val addFeedbackLandscapeStateId = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback_landscape
        private val ratingSelectedStateId = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected
        private val ratingSentStateId = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_sent
        private val skipRatingStateId = R.id.hs_beacon_chat_header_cs_rate_chat_on_skip_rating
        private val rateChatTransitionId = R.id.transition_chat_header_rate_chat
        private val rateChatAddFeedbackTransitionId = R.id.transition_chat_header_rate_chat_add_feedback

        fun create(chatActivity: ChatActivity, listener: ChatRatingListener): ChatRatingView {
            // The view is built on the activity's motion layout and bound to the activity's
            // lifecycle.
            return ChatRatingView(chatActivity.binding.motionLayout, listener).also {
                it.bindLifecycle(chatActivity)
            }
        }
    }

    /**
     * Follows the RecyclerView scroll state so that onScrolled can tell user scrolling apart from
     * idle-state scrolling.
     */
    inner class RatingScrollTracker : RecyclerView.OnScrollListener() {

        private val scrollState = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)

        override fun onScrollStateChanged(
            recyclerView: RecyclerView,
            newState: Int
        ) {
            // Any state change is taken as the new tracked state when the tracked state is idle.
            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // Idle after settling resets the tracked state and ends the handling here.
                    if (scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) return
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    // Dragging is only recorded when coming from idle.
                    scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                    return
                }
                RecyclerView.SCROLL_STATE_SETTLING -> Unit
                else -> return
            }

            // Settling, and idle that does not follow settling, replace the tracked state only
            // when it is dragging.
            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
        }

        override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int
        ) {
            // Only scrolls made while the tracked state is dragging or settling add to
            // scrollDelta. Scrolls made while it is idle, including scrollBy calls from this
            // class, are left out.
            val isIdle = scrollState.get() == RecyclerView.SCROLL_STATE_IDLE
            if (!isIdle) {
                scrollDelta.getAndAdd(dy)
            }
        }
    }
}
