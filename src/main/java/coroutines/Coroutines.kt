package coroutines

import events.Event
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.coroutines.CoroutineContext

/** The dispatchers the SDK's reducers run on. */
class DispatcherProvider(
    val main: CoroutineDispatcher = Dispatchers.Main,
    val io: CoroutineDispatcher = Dispatchers.IO,
)

/** Work that outlives a screen. */
class AppCoroutineScope(override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default) : CoroutineScope

/** One-shot events from a reducer to its view; each is delivered once. */
class EventChannel<E> {
    private val channel = Channel<Event<E>>(Channel.BUFFERED)

    suspend fun send(event: E) = channel.send(Event(event))

    fun asFlow(): Flow<Event<E>> = channel.receiveAsFlow()
}
