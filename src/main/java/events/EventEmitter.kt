package events

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Hands events to observers: emit on the main thread, post from any thread. */
class EventEmitter<T> {
    private val liveData = MutableLiveData<T>()

    fun emit(event: T) {
        liveData.value = event
    }

    fun post(event: T) {
        liveData.postValue(event)
    }

    fun asLiveData(): LiveData<T> = liveData
}
