/*
 * Runs the end-of-chat rating panel inside the chat screen's MotionLayout. It turns states from an
 * injected MVI store into constraint-set transitions, rating icon images and a character counter,
 * and it turns taps and text edits into store actions. create builds the view on the activity's
 * motion layout and binds it to the activity. render maps each rating step to a target constraint
 * set, and reactTo either starts following transitions or, for Finished and Dismiss, detaches its
 * listeners and forwards the effect through an event flow. A layout-change listener and a scroll
 * tracker share scrollDelta to keep the chat list's position steady while the header changes
 * height.
 */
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

import model.RatingStep

import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatRatingListener
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel

import databinding.RatingBinding

import di.BeaconKoinComponent

import eventflow.EventFlow

import beacon.ui.helpers.applySimpleTextWatcher
import beacon.ui.helpers.bindButton
import beacon.ui.helpers.focus
import beacon.ui.helpers.hide
import beacon.ui.helpers.hideSoftKeyboard
import beacon.ui.helpers.isAlive
import beacon.ui.helpers.show
import beacon.ui.helpers.showSoftKeyboard
import beacon.ui.helpers.unfocus

import app.logging.AppLog

import app.chat.ui.AuthorUi

import orientation.MotionLayoutOrientationChange

import org.koin.core.component.inject
import org.koin.core.qualifier.named

import app.beacon.ui.ColorResolver
import app.beacon.ui.LocalizedStrings

import util.exhaustive

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

/**
 * Instances come only from create, which hands in the activity's motion layout and the listener
 * told when rating starts.
 */
internal class ChatRatingView private constructor(
    private val layout: MotionLayout,
    private val listener: ChatRatingListener
) : MviView<ChatRatingAction, ChatRatingState, ChatRatingEffect>, BeaconKoinComponent {

    /**
     * The generated binding is bound to the motion layout's parent view, so the layout must
     * already be attached to a parent when this runs.
     */
    private val binding = RatingBinding.bind(layout.parent as View)

    /**
     * The store is resolved by its named qualifier, so the binding registered under that name
     * decides which view model drives this view.
     */
    private val store: MviViewModel<ChatRatingAction, ChatRatingState, ChatRatingEffect> by inject(named("CV_CHAT_RATING"))
    private val strings: LocalizedStrings by inject()
    private val labels: ColorResolver by inject()

    private val events = EventFlow<ChatRatingEffect>()

    override fun getViewModel(): MviViewModel<ChatRatingAction, ChatRatingState, ChatRatingEffect> = store

    /**
     * The getter runs asLiveData on each read, so every access returns a new LiveData; an observer
     * should read it once and keep that reference.
     */
    val stateLiveData: LiveData<ChatRatingEffect>
        get() = events.asFlow().asLiveData()

    /**
     * Registered by observeTransitions and removed in handleEffect, so these callbacks run only
     * while a rating is in progress.
     */
    private val layoutListener = object : TransitionAdapter() {
        override fun onTransitionCompleted(layout: MotionLayout?, currentId: Int) {
            // MotionLayout reports -1 when no constraint set is settled, and then nothing here
            // applies.
            if (currentId == -1) return

            val isKeyboardStated = isFeedbackState(currentId)

            // Both the add-feedback transition and the text field are enabled only in the portrait
            // or landscape feedback state, so the field can take input only there.
            setSendButtonEnabled(isKeyboardStated)

            binding.feedbackField.isEnabled = isKeyboardStated

            when (currentId) {
                // Only the portrait feedback state checks that the activity is alive before
                // focusing and raising the keyboard; the landscape state focuses without that
                // check.
                addFeedbackStateId -> {
                    if (!isActivityAlive()) {
                        return
                    }
                    focusFeedback()
                }
                addFeedbackLandscapeStateId -> focusFeedback()
                // Settling on the rating-selected constraint set sends CollapseFeedback, which
                // tells the store the feedback area has closed.
                ratingSelectedStateId -> getViewModel().dispatchAction(ChatRatingAction.CollapseFeedback)
            }
        }

        // The keyboard is hidden as soon as a transition heads for a non-feedback state, or
        // whenever the activity is no longer alive.
        override fun onTransitionStarted(layout: MotionLayout?, startId: Int, endId: Int) {
            if (!isActivityAlive() || !isFeedbackState(endId)) {
                hideFeedbackKeyboard()
            }
        }
    }
    /**
     * Running sum of the dy values that RatingScrollTracker records while a scroll is under way;
     * scrollByHeightDiff reads it when the list grows.
     */
    private var scrollDelta = AtomicInteger(0)
    /**
     * Both listeners are lazy singletons, so setScrollListening removes the same objects it added.
     */
    private val layoutChangeListenerProvider = lazy {
        View.OnLayoutChangeListener { view, _, _, _, bottom, _, _, _, oldBottom ->
            onLayoutChanged(view, bottom, oldBottom)
        }
    }
    private val scrollListenerProvider = lazy { RatingScrollTracker() }

    /**
     * Order at construction: orientation callback first, then texts and tints, then click and text
     * listeners.
     */
    init {
        registerTransitions()
        initialBind()
        bindClicks()
    }

    /**
     * A restored rating in progress asks for its transitions to be followed again; the outcomes
     * go on to the chat screen.
     */
    override fun reactTo(event: ChatRatingEffect) {
        when (event) {
            is ChatRatingEffect.ShowRating -> observeTransitions()
            is ChatRatingEffect.Finished, ChatRatingEffect.Dismiss -> handleEffect(event)
        }
    }

    /**
     * Agent, icons and counter are bound on every state before the step picks a layout target;
     * IDLE changes no layout state.
     */
    override fun render(state: ChatRatingState) {
        renderState(state)
        when (state.step) {
            RatingStep.IDLE -> Unit
            RatingStep.RATING -> showRating()
            RatingStep.ADDING_FEEDBACK_COLLAPSED -> showAddFeedbackCollapsed()
            RatingStep.ADDING_FEEDBACK_EXPANDED -> showFeedbackExpanded()
            RatingStep.RATING_SENT -> showRatingSent()
            RatingStep.RATING_SKIPPED -> showRatingSkipped()
        }.exhaustive
    }

    fun saveState(outState: Bundle) {
        getViewModel().saveState(outState)
    }

    fun restoreState(inState: Bundle?) {
        // A null bundle restores nothing and leaves the store as it is.
        inState?.let { getViewModel().restoreState(it) }
    }

    fun setAgent(author: AuthorUi) {
        dispatchAgentChanged(author)
    }

    fun requestRating() {
        // The chat-ended constraint set id travels inside SelectRating to the store.
        getViewModel().dispatchAction(ChatRatingAction.SelectRating(chatEndedStateId))
    }

    private fun handleEffect(effect: ChatRatingEffect) {
        // Listeners are detached before the effect is emitted, so no later transition or scroll
        // reaches this view once rating has finished or been dismissed.
        layout.removeTransitionListener(layoutListener)
        setScrollListening(false)
        events.emit(effect)
    }

    private fun setSendButtonEnabled(isEnabled: Boolean) {
        // Turns the add-feedback transition on or off; the transition listener and
        // showFeedbackExpanded call this.
        layout.getTransition(rateChatAddFeedbackTransitionId)
            .apply { setEnabled(isEnabled) }
    }

    private fun isFeedbackState(currentId: Int) =
        currentId == addFeedbackStateId ||
            currentId == addFeedbackLandscapeStateId

    private fun onAddFeedbackClick(view: View) {
        dispatchFeedbackClick()
    }

    /**
     * Rotation only swaps between the two feedback constraint sets: landscape while on the
     * portrait feedback state moves to the landscape one, and the reverse. Every other state is
     * left alone.
     */
    private fun onLayoutTransitionChanged(isHorizontal: Boolean) {
        if (!isActivityAlive())
            return

        val currentState = layout.getCurrentState()
        when {
            // ADD_FEEDBACK
            isHorizontal && currentState == addFeedbackStateId ->
                layout.transitionToState(addFeedbackLandscapeStateId)

            // ADD_FEEDBACK_LANDSCAPE
            !isHorizontal && currentState == addFeedbackLandscapeStateId ->
                layout.transitionToState(addFeedbackStateId)
        }
    }

    private fun bindAgent(state: ChatRatingState) {
        // A null author leaves the avatar and name as they were.
        state.author?.run {
            binding.avatarView.renderAvatarOrInitials(initialsOrDefault, photo)
            binding.agentName.text = strings.chatRatingLabel(displayName)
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
        // Example: the list's bottom goes from 1000 to 700, so heightDiff is 300. The scroll is
        // posted so it runs after the current layout pass, and a zero difference does nothing.
        val heightDiff = oldBottom - bottom
        if (abs(heightDiff) > 0 && view != null) {
            view.post { scrollByHeightDiff(heightDiff, view) }
        }
    }

    private fun scrollByHeightDiff(heightDiff: Int, view: View) {
        // If the list grew (heightDiff negative) by more than the magnitude of the recorded scroll
        // delta, it scrolls by that delta instead. Example: heightDiff -300 with scrollDelta 120
        // gives scrollBy(0, 120); heightDiff -300 with scrollDelta 500 gives scrollBy(0, -300);
        // heightDiff 300 gives scrollBy(0, 300).
        if (heightDiff <= 0 && abs(scrollDelta.get()) < abs(heightDiff)) {
            view.scrollBy(0, scrollDelta.get())
            return
        }
        view.scrollBy(0, heightDiff)
    }

    private fun onFeedbackFocused(clickedView: View) {
        // A tap has an effect only while the activity is alive and the layout sits on the portrait
        // feedback state; then it moves to the landscape feedback state and raises the keyboard.
        if (isActivityAlive() &&
            layout.getCurrentState() == addFeedbackStateId
        ) {
            layout.transitionToState(addFeedbackLandscapeStateId)
            (clickedView as EditText).run {
                focus()
                showSoftKeyboard()
            }
        }
    }

    private fun renderState(state: ChatRatingState) {
        updateRatingIcons(state)
        bindAgent(state)
        bindRatingSummary(state)
    }

    private fun showRating() {
        // The transition listener is registered before any transition starts, so it sees their
        // completion. The layout then jumps to the chat-ended set and animates the rate-chat
        // transition to its end.
        observeTransitions()
        setScrollListening(true)

        listener.onRatingStarted()

        layout.run {
            transitionToState(chatEndedStateId)
            setTransition(rateChatTransitionId)
            transitionToEnd()
        }
    }

    private fun onFeedbackSkipClick(view: View) {
        dispatchReset()
    }

    private fun bindRatingSummary(state: ChatRatingState) {
        // Submit follows the state's isValid. The counter shows characters remaining with a tint
        // taken from tintRes; it is shown only when near the limit (show is skipped if already
        // visible), otherwise hidden with removeFromFlow set.
        binding.submitButton.isEnabled = state.isValid
        binding.counterView.apply {
            text = state.charactersRemaining.toString()
            val tint = ColorStateList.valueOf(ContextCompat.getColor(context, state.tintRes))
            backgroundTintList = tint
            if (state.isNearLimit) {
                if (visibility != View.VISIBLE) show()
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

    private fun updateRatingIcons(state: ChatRatingState) {
        // A sentiment outside the three listed values leaves the icons unchanged.
        when (state.rating) {
            ChatRatingState.Sentiment.POSITIVE -> setPositiveSelected()
            ChatRatingState.Sentiment.NEUTRAL -> setNeutralSelected()
            ChatRatingState.Sentiment.NEGATIVE -> setNegativeSelected()
            else -> Unit
        }
    }

    private fun bindStrings() {
        binding.apply {
            // The collapsed view and the real field share one placeholder, since the collapsed
            // view mirrors the field's text.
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
        // Scroll compensation stops and the add-feedback transition is enabled before moving to
        // the portrait feedback state.
        setScrollListening(false)
        setSendButtonEnabled(true)
        layout.transitionToState(addFeedbackStateId)
    }

    private fun onNegativeClick(clickedView: View) {
        dispatchNegativeSelected()
    }

    private fun dispatchNegativeSelected() {
        getViewModel().dispatchAction(ChatRatingAction.SelectNegative)
    }

    private fun setNegativeSelected() {
        // Each setter puts one icon in its on image and the other two in their off images.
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
     * A context that is not an Activity counts as not alive, so every step gated on this is
     * skipped.
     */
    private fun isActivityAlive() =
        (getContext() as? Activity)?.isAlive() ?: false

    private fun getContext(): Context = layout.getContext()

    private fun bindClicks() {
        binding.run {
            positiveButton.setOnClickListener(::onPositiveClick)
            neutralButton.setOnClickListener(::onNeutralClick)
            negativeButton.setOnClickListener(::onNegativeClick)
            // The collapsed feedback view stays disabled until showAddFeedbackCollapsed enables
            // it.
            addFeedbackView.isEnabled = false
            addFeedbackView.setOnClickListener(::onAddFeedbackClick)
            feedbackField.setOnClickListener(::onFeedbackFocused)
            skipButton.setOnClickListener(::onFeedbackSkipClick)
            submitButton.setOnClickListener(::onSubmitClick)
            callout.link.setOnClickListener(::onCalloutLinkClick)

            feedbackField.apply {
                // Every edit copies the text into the collapsed view and sends UpdateFeedback, so
                // the store receives each keystroke; the counter and submit state come back
                // through render.
                applySimpleTextWatcher { editable ->
                    addFeedbackView.setText(editable)
                    getViewModel().dispatchAction(ChatRatingAction.UpdateFeedback(editable.toString()))
                }
            }
        }
    }

    private fun showDiscardDialog() {
        // Confirming sends Dismiss to the store, and cancelling only closes the dialog.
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
        // Enables the collapsed feedback view so a tap on it can send ExpandFeedback.
        binding.addFeedbackView.isEnabled = true
        layout.transitionToState(ratingSelectedStateId)
    }

    private fun focusFeedback() {
        binding.feedbackField.run {
            focus()
            showSoftKeyboard()
        }
    }

    private fun showRatingSent() {
        layout.transitionToState(ratingSentStateId)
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
        AppLog.withTag("RatingMotion").debug("observeTransitionChanges")
        layout.addTransitionListener(layoutListener)
    }

    private fun showRatingSkipped() {
        layout.transitionToState(skipRatingStateId)
    }

    private fun dispatchReset() {
        getViewModel().dispatchAction(ChatRatingAction.SkipRatingStep)
    }

    private fun dispatchFeedbackClick() {
        getViewModel().dispatchAction(ChatRatingAction.ExpandFeedback)
    }

    private fun dispatchNeutralClick() {
        getViewModel().dispatchAction(ChatRatingAction.SelectNeutral)
    }

    private fun dispatchPositiveClick() {
        getViewModel().dispatchAction(ChatRatingAction.SelectPositive)
    }

    private fun onCalloutLinkClick(clickedView: View) {
        dispatchCalloutLinkClick()
    }

    private fun dispatchCalloutLinkClick() {
        // The callout link sends Done to the store.
        getViewModel().dispatchAction(ChatRatingAction.Done)
    }

    private fun onDiscardConfirmed(dialog: DialogInterface, which: Int) {
        getViewModel().dispatchAction(ChatRatingAction.Dismiss)
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun submitFeedback() {
        // The field loses focus first, then its current text goes out with SubmitFeedback.
        binding.feedbackField.run {
            unfocus()
            getViewModel().dispatchAction(ChatRatingAction.SubmitFeedback(this.text.toString()))
        }
    }

    private fun dispatchAgentChanged(author: AuthorUi) {
        getViewModel().dispatchAction(ChatRatingAction.AgentChanged(author))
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
            // The view is built on the activity's motion layout and then bound to the activity
            // before it is returned.
            return ChatRatingView(chatActivity.binding.motionLayout, listener).also {
                it.bind(chatActivity)
            }
        }
    }

    /**
     * Follows a small state machine so that onScrolled adds to scrollDelta only while a drag or
     * fling is in progress.
     */
    inner class RatingScrollTracker : RecyclerView.OnScrollListener() {

        private val scrollState = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)

        override fun onScrollStateChanged(
            recyclerView: RecyclerView,
            newState: Int
        ) {
            // Trace: IDLE then DRAGGING stores DRAGGING; SETTLING then moves DRAGGING to SETTLING
            // at the last step; IDLE after that moves SETTLING to IDLE and returns. A drag that
            // ends straight in IDLE moves DRAGGING to IDLE at the last step. From IDLE, SETTLING
            // is stored directly by this first call.
            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    if (scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) return
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                    return
                }
                RecyclerView.SCROLL_STATE_SETTLING -> Unit
                else -> return
            }

            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
        }

        override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int
        ) {
            // Scrolls reported while the tracker is idle are not counted in scrollDelta.
            val isIdle = scrollState.get() == RecyclerView.SCROLL_STATE_IDLE
            if (!isIdle) {
                scrollDelta.getAndAdd(dy)
            }
        }
    }
}
