@file:Suppress("UNCHECKED_CAST")

package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

sealed class StoreState
class DataState(val value: Any?, val version: Int) : StoreState()
object UninitializedState : StoreState()
class ReadErrorState(val error: Throwable) : StoreState()
/** The store's scope has ended. */
object FinalState : StoreState()

class StateHolder {
    val stream = MutableStateFlow<StoreState>(UninitializedState)
    fun currentState() = stream.value
}

class UpdateMessage(val transform: Function2<*, *, *>, val response: CompletableDeferred<Any?>, val state: StoreState, val context: CoroutineContext)

/** Takes the store's update messages: [payload] counts those not yet consumed. */
class StoreActor(val store: StoreEngine) {
    val queue = BufferedQueue(Channel(Channel.UNLIMITED))
    val payload = CounterHolder(AtomicInteger())
    val scope get() = store.scope
}

/** A collector that may no longer emit: emitting throws [error]. */
class FailingCollector(val error: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw error
}

/** Maps each store state to its value; a read error throws. */
class MappedFlow(val upstream: Flow<Any?>, index: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = upstream.collect {
        collector.emit(
            when (it) {
                is DataState -> it.value
                is ReadErrorState -> throw it.error
                else -> throw IllegalStateException("No data in state $it")
            }
        )
    }
}

/**
 * A key-value store kept in [file] as properties: its value is a map of strings. [data] gives the value and each
 * later one (body 5); [updateData] changes it (body 6). When [scope] ends, the store is final and takes no update.
 */
class StoreEngine(val file: File, val scope: CoroutineScope) {
    val stateHolder = StateHolder()
    val actor = StoreActor(this)
    /** The collectors of [data] now running. */
    val collectors = AtomicInteger()
    val data: Flow<Any?> = flow(CameraSuspendLambda(this, null, 5) as suspend FlowCollector<Any?>.() -> Unit)

    init {
        scope.coroutineContext.job.invokeOnCompletion {
            stateHolder.stream.value = FinalState
            actor.queue.channel.close(it)
        }
    }

    suspend fun updateData(transform: suspend (Map<String, String>) -> Map<String, String>): Any? =
        coroutineScope(CameraSuspendLambda(this, transform, null, 6) as suspend CoroutineScope.() -> Any?)

    /** The loaded state, or the one read from the file when none is loaded. */
    fun readState(): StoreState = synchronized(this) {
        val state = stateHolder.currentState()
        if (state is DataState || state is FinalState) return state
        return try {
            val properties = Properties()
            if (file.exists()) file.inputStream().use(properties::load)
            DataState(properties.toMap() as Map<String, String>, 0)
        } catch (e: IOException) {
            ReadErrorState(e)
        }.also { stateHolder.stream.value = it }
    }

    /** Runs one update: the transform on the current value; a changed value is written and published. */
    suspend fun update(message: UpdateMessage) {
        try {
            val current = readState()
            if (current is ReadErrorState) throw current.error
            current as DataState
            val value = withContext(message.context) { (message.transform as suspend (Any?) -> Any?)(current.value) }
            if (value != current.value) {
                file.outputStream().use { Properties().apply { putAll(value as Map<String, String>) }.store(it, null) }
                stateHolder.stream.value = DataState(value, current.version + 1)
            }
            message.response.complete(value)
        } catch (e: Throwable) {
            message.response.completeExceptionally(e)
        }
    }
}
