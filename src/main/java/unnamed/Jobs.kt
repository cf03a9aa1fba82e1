package unnamed

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Processes the items sent to [channel] one at a time, in order, each by its own job. [prune] may drop pending
 * items that newer ones supersede; when the loop ends, [onUnprocessed] gets the items left.
 */
class PruningQueue(val prune: (ArrayDeque<Any?>) -> Unit, val onUnprocessed: (List<Any?>) -> Unit, val process: suspend (Any?) -> Unit) {
    val channel = BufferedQueue(Channel(Channel.UNLIMITED))
    val pending = ArrayDeque<Any?>()

    fun start(scope: CoroutineScope) = scope.launch(block = CameraSuspendLambda(this, null, 12) as suspend CoroutineScope.() -> Unit)

    /** Closes the queue and hands back what was left unprocessed. */
    fun finish(error: Throwable?) {
        channel.channel.close(error)
        do {
            val left = channel.channel.tryReceive()
            if (left.isSuccess) pending.addLast(left.getOrNull())
        } while (left.isSuccess)
        onUnprocessed(pending.toList())
        pending.clear()
    }
}

class ShareTracker(callback: Any?) {
    class CallbackState(var callback: Any?) {
        val finished = AtomicBoolean()
    }

    val callbackState = CallbackState(callback)
}

/** A share call of the method channel: [result] answers it, [tracker] follows the share sheet. */
class PendingShare(val result: MethodChannel.Result, val tracker: ShareTracker)

class ShareLauncher(val activity: Activity, val dispatcher: CoroutineDispatcher, val scope: CoroutineScope) {
    fun launch(intent: Intent?) = activity.startActivity(intent)

    fun share(call: PendingShare, arguments: Map<*, *>) =
        scope.launch(block = CameraSuspendLambda(this, call, arguments, null, 13) as suspend CoroutineScope.() -> Unit)
}

class InlineExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}

/** Sends each window layout to the producer; [index] is its lambda's. */
class ConsumerAdapter(val producer: ProducerTask, val index: Int) : Consumer<Any?> {
    override fun accept(value: Any?) {
        producer.trySend(value)
    }
}

class RemoveListenerBlock(val source: WindowInfoSource, val consumer: ConsumerAdapter) : () -> Unit {
    override fun invoke() = source.backend.removeListener(consumer)
}

class WindowInfoSource(val backend: WindowBackend) {
    /** The window layouts of [activity], while it is collected (body 15). */
    fun windowLayoutInfo(activity: Activity): Flow<Any?> = object : ChannelFlowBase(EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND) {
        override suspend fun collectTo(producer: ProducerTask) {
            invokeBody(CameraSuspendLambda(this@WindowInfoSource, activity, null, 15), producer)
        }
    }
}
