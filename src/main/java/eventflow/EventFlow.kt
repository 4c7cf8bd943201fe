package eventflow

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** One-shot values from a view to its screen: each emitted value is delivered once, in order. */
class EventFlow<T> {
    private val channel = Channel<T>(Channel.UNLIMITED)

    fun emit(value: T) {
        channel.trySend(value)
    }

    fun asFlow(): Flow<T> = channel.receiveAsFlow()
}
