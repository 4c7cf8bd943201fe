package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import coroutines.AppCoroutineScope
import coroutines.EventChannel
import events.Event
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Base reducer that reacts to actions, keeps the current ViewState, emits events to the UI and
 * persists its state to a [Bundle].
 */
abstract class MviReducer<A, S : Parcelable, E>(
    coroutineConfig: MviCoroutineConfig,
    stateStore: ViewStateStore<S>? = null
) : MviStore<A, S, E>, DefaultLifecycleObserver {

    /** scope is bound to Android [ViewModel] scope. */
    lateinit var scope: CoroutineScope
    /**
     * Null when no error handler is configured; launched coroutines then get no extra exception
     * handler.
     */
    private val exceptionHandler = coroutineConfig.coroutineExceptionHandler?.let {
        ReducerExceptionHandler(it, this)
    }

    private var appCoroutineScope = coroutineConfig.appCoroutineScope

    /** Contains the reducer state saved to a [Bundle]. */
    private val viewStateStore by lazy { stateStore ?: BundleViewStateStore(reducerName()) }

    /** Represents the [Flow] with the last emitted reducer ViewStates. */
    private val viewStateFlow by lazy { MutableStateFlow(MviViewState(initialState())) }

    /** Exposes the reducer ViewState in a lifecycle aware way for the UI. */
    private val viewStateLiveData by lazy { viewStateFlow.asLiveData() }

    /** Exposes the reducer Events in a lifecycle aware way for the UI. */
    private val eventChannel = EventChannel<E>()
    private val eventLiveData = eventChannel.asFlow().asLiveData()

    /**
     * Must run before pushEvent or runAsync use the default scope, or the lateinit scope throws.
     * Adds the exception handler to the scope's context when one exists.
     */
    fun attachScope(scope: CoroutineScope) {
        exceptionHandler?.let {
            this.scope = scope.plus(it)
            return
        }
        this.scope = scope
    }

    fun saveState(bundle: Bundle) = viewStateStore.saveViewState(bundle, stateToSave())
    fun restoreState(bundle: Bundle) {
        viewStateStore.loadViewState(bundle)?.let {
            restore(it)
        }
    }

    /**
     * A StateFlow's replayCache always holds exactly the current value, so last() has an element.
     */
    override fun currentState(): S = viewStateFlow.replayCache.last().getViewState()

    fun getAppCoroutineScope(): AppCoroutineScope = appCoroutineScope

    /**
     * Replaces the whole wrapper. StateFlow skips values equal to the current one, so re-setting
     * the same state and flag emits nothing.
     */
    override fun updateState(viewState: S, updateUi: Boolean) {
        viewStateFlow.update { MviViewState(viewState, updateUi) }
    }

    /**
     * Sending runs in a launched coroutine so callers need not suspend; without an explicit scope
     * the attached one is used.
     */
    override fun pushEvent(viewEvent: E, coroutineScope: CoroutineScope?) {
        val scope = coroutineScope ?: this.scope
        scope.launch {
            eventChannel.send(viewEvent)
        }
    }

    /**
     * The result of action is discarded, and failures go to the scope's exception handler if one
     * was attached.
     */
    fun <T> runAsync(scope: CoroutineScope = this.scope, action: suspend () -> T) {
        scope.launch {
            action.invoke()
        }
    }

    open fun getViewStateLiveDataView(): LiveData<MviViewState<S>> = viewStateLiveData
    open fun getEventLiveData(): LiveData<Event<E>> = eventLiveData
    abstract fun reducerName(): String

    private class ReducerExceptionHandler(
        private val errorHandler: CoroutineErrorHandler,
        private val reducer: MviReducer<*, *, *>
    ) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        /**
         * Reports uncaught coroutine failures together with the reducer's name.
         */
        override fun handleException(coroutineContext: CoroutineContext, exception: Throwable) {
            errorHandler.handleError(reducer.reducerName(), coroutineContext, exception)
        }

    }
}
