@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST", "UNUSED_PARAMETER")
@file:OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.selects.SelectClause0
import kotlinx.coroutines.selects.SelectClause1
import kotlinx.coroutines.selects.SelectImplementation
import kotlinx.coroutines.sync.Mutex
import sun.misc.Unsafe
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// The coroutine, flow and channel parts that the merged bodies use, on kotlinx.coroutines.

/**
 * Starts [block] on [continuation], the body that passed itself: answers the block's value, or
 * COROUTINE_SUSPENDED when it suspended, and then resumes [continuation] with its value later.
 */
fun suspendOn(continuation: Continuation<Any?>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation)

/** Runs a merged suspend lambda [lambda] in the current coroutine with [receiver] as its value. */
suspend fun invokeBody(lambda: Any, receiver: Any?): Any? = (lambda as suspend (Any?) -> Any?)(receiver)

fun Deferred<Any?>.await(continuation: Continuation<Any?>): Any? = suspendOn(continuation) { await() }
fun <T> Flow<T>.collect(collector: FlowCollector<T>, continuation: Continuation<Any?>): Any? = suspendOn(continuation) { collect(collector) }
fun FlowCollector<Any?>.emit(value: Any?, continuation: Continuation<Any?>): Any? = suspendOn(continuation) { emit(value) }

class ValueRef(var value: Any? = null)
class BooleanRef(var value: Boolean)
/** Holds a payload; the owner of the camera event flow, a MutableSharedFlow, starts event collection for a camera. */
class SharedHolder(val payload: Any?) {
    fun collectEvents(scope: CoroutineScope, cameraId: String, sink: EventSink) =
        scope.launch(block = CameraSuspendLambda(this, cameraId, sink, null, 1) as suspend CoroutineScope.() -> Unit)
}
class CounterHolder(val counter: AtomicInteger)

class SuspendMutex : Mutex by Mutex() {
    fun lock(continuation: Continuation<Any?>): Any? = suspendOn(continuation) { lock(null) }
}

object CoroutineLaunchers {
    fun runWithContext(context: CoroutineContext, block: Any, continuation: Continuation<Any?>): Any? =
        suspendOn(continuation) { withContext(context, block as suspend CoroutineScope.() -> Any?) }

    /** launch(); [mask] marks the arguments left at their defaults, as null. */
    fun launchJob(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: Any, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block as suspend CoroutineScope.() -> Unit)

    fun launchTask(scope: CoroutineScope, context: CoroutineContext?, block: Any, mask: Int) = launchJob(scope, context, null, block, mask)
}

object JobAwaits {
    fun await(job: Job, continuation: Continuation<Any?>): Any? = suspendOn(continuation) { job.join() }
}

object FlowAwaits {
    fun awaitFirst(flow: Flow<Any?>, predicate: Any, continuation: Continuation<Any?>): Any? =
        suspendOn(continuation) { flow.first(predicate as suspend (Any?) -> Boolean) }
}

/** One operator on a flow: [kind] 1 is onStart(a) on flow b, 4 takeWhile(b), 3 dropWhile(b), 0 onCompletion(b) on flow a. */
class FlowStage(a: Any, kind: Int, b: Any) : Flow<Any?> by when (kind) {
    1 -> (b as Flow<Any?>).onStart(a as suspend FlowCollector<Any?>.() -> Unit)
    4 -> (a as Flow<Any?>).takeWhile(b as suspend (Any?) -> Boolean)
    3 -> (a as Flow<Any?>).dropWhile(b as suspend (Any?) -> Boolean)
    else -> (a as Flow<Any?>).onCompletion(b as suspend FlowCollector<Any?>.(Throwable?) -> Unit)
}

/**
 * A channel. [trySend] answers Unit when the element went in, a [ClosedResult] with the close cause (null when
 * it was closed normally) when the channel is closed, and a [FailedResult] when it is full.
 */
class BufferedQueue(val channel: Channel<Any?>) {
    fun trySend(element: Any?): Any? {
        val sent = channel.trySend(element)
        return if (sent.isSuccess) Unit else if (sent.isClosed) ClosedResult(sent.exceptionOrNull().takeUnless { it is ClosedSendChannelException }) else FailedResult()
    }

    fun send(continuation: Continuation<Any?>, element: Any?): Any? = suspendOn(continuation) { channel.send(element) }

    /** Sends from blocking code: at once when there is room, else blocking until there is. */
    fun trySendBlocking(element: Any?): Any? =
        if (trySend(element) == Unit) ChannelOutcome(Unit)
        else runBlocking(block = CameraSuspendLambda(this, element, null, 4) as suspend CoroutineScope.() -> Any?)

    fun receiveClause() = channel.onReceive
}

open class FailedResult
class ClosedResult(val cause: Throwable?) : FailedResult()
data class ChannelOutcome(val value: Any?)

/** The coroutine that sends a channel flow's values into [queue]; the queue closes when it ends. */
class ProducerTask(context: CoroutineContext, val queue: BufferedQueue) :
    AbstractCoroutine<Unit>(context, true, true), ProducerScope<Any?>, SendChannel<Any?> by queue.channel {
    override val channel: SendChannel<Any?> get() = this
    override fun onCompleted(value: Unit) { queue.channel.close() }
    override fun onCancelled(cause: Throwable, handled: Boolean) { queue.channel.close(cause) }
    fun start(mode: CoroutineStart, receiver: ProducerTask, block: Any): Unit = super.start(mode, receiver, block as suspend ProducerTask.() -> Unit)
}

object ChannelEmitters {
    /** Emits every element of the producer's queue; [consume] cancels the queue when the collector stops. */
    fun emitAll(collector: FlowCollector<Any?>, producer: ProducerTask, consume: Boolean, continuation: Continuation<Any?>): Any? = suspendOn(continuation) {
        try {
            for (element in producer.queue.channel) collector.emit(element)
        } finally {
            if (consume) producer.queue.channel.cancel()
        }
    }
}

object ProducerSupport {
    fun awaitClose(producer: ProducerTask, onClose: () -> Unit, continuation: Continuation<Any?>): Any? = suspendOn(continuation) { producer.awaitClose(onClose) }
}

/** A flow whose values a producer coroutine sends through a channel of [capacity]; collecting it runs body 3. */
abstract class ChannelFlowBase(val context: CoroutineContext, val capacity: Int, val overflow: BufferOverflow) : Flow<Any?> {
    abstract suspend fun collectTo(producer: ProducerTask)

    override suspend fun collect(collector: FlowCollector<Any?>) =
        coroutineScope(CameraSuspendLambda(collector, this, null, 3) as suspend CoroutineScope.() -> Unit)
}

/** transformLatest: [block] runs on each value of [flow], and a new value cancels the block still running. */
class TransformFlow(val block: Any, val flow: Flow<Any?>, context: CoroutineContext, capacity: Int, overflow: BufferOverflow) :
    ChannelFlowBase(context, capacity, overflow) {
    override suspend fun collectTo(producer: ProducerTask) = coroutineScope {
        val transform = block as suspend FlowCollector<Any?>.(Any?) -> Unit
        var previous: Job? = null
        flow.collect { value ->
            previous?.cancelAndJoin()
            previous = launch(start = CoroutineStart.UNDISPATCHED) { FlowCollector<Any?> { producer.send(it) }.transform(value) }
        }
    }
}

/** A select whose [state] field the body reads: a clause ready at registration is selected at once. */
class SelectOperation(context: CoroutineContext) : SelectImplementation<Any?>(context) {
    fun onClause(clause: Any, block: Any) {
        val action = block as suspend (Any?) -> Any?
        if (clause is SelectClause0) clause { action(Unit) } else (clause as SelectClause1<Any?>) { action(it) }
    }

    private val select: SelectImplementation<Any?> get() = this
    fun completeSelect(continuation: Continuation<Any?>): Any? = suspendOn(continuation) { select.doSelect() }
    fun awaitSelect(continuation: Continuation<Any?>): Any? = suspendOn(continuation) { select.doSelect() }

    companion object {
        val stateOffset = UnsafeAccess.unsafe.objectFieldOffset(SelectImplementation::class.java.getDeclaredField("state\$volatile"))
    }
}

object UnsafeAccess {
    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
}
