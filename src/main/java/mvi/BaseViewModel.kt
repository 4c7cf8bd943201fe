package mvi

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

/** A view model that exposes a view's states and events and takes its actions. */
abstract class BaseViewModel : ViewModel() {
    abstract val stateData: LiveData<*>
    abstract val eventData: LiveData<*>

    abstract fun observeLifecycle(owner: LifecycleOwner)

    abstract fun dispatchAction(action: ViewAction)
}
