package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** When sharing runs: it stops [stopTimeout] ms after the last subscriber left and resets the replay cache [replayExpiration] ms later. */
class ShareStartPolicy(val stopTimeout: Long, val replayExpiration: Long)

object ShareStartPolicies {
    /** Starts at once and never stops. */
    val immediate = ShareStartPolicy(Long.MAX_VALUE, Long.MAX_VALUE)

    /** Starts with the first subscriber and never stops. */
    val onFirstSubscriber = ShareStartPolicy(Long.MAX_VALUE, Long.MAX_VALUE)
}

/**
 * A shared flow kept in one list, its values indexed from the start: those in [head, head + bufferSize) are
 * buffered, the [queueSize] after them belong to emitters that wait for room. A new subscriber starts at the
 * replay index, [replay] values before the buffer's end. Values that neither the replay nor a subscriber needs
 * are dropped. Upstream emits into it, and its subscribers collect it.
 */
class SharedBuffer(private val replay: Int, private val capacity: Int) : Flow<Any?>, FlowCollector<Any?> {
    private val values = ArrayDeque<Any?>()
    private var head = 0L
    private var replayIndex = 0L
    var bufferSize = 0
        private set
    var queueSize = 0
        private set
    private val subscribers = ArrayList<LongArray>()
    private val changes = MutableStateFlow(0L)
    private val counts = MutableStateFlow(0)

    fun headIndex() = head
    val minCollectorIndex: Long get() = synchronized(this) { subscribers.minOfOrNull { it[0] } ?: (head + bufferSize) }
    fun subscriptionCounts(): StateFlow<Int> = counts

    /** Moves the replay index and the ends of buffer and queue; the values before the first one still needed are dropped. */
    fun updateIndices(newReplayIndex: Long, newMinCollectorIndex: Long, bufferEnd: Long, queueEnd: Long) = synchronized(this) {
        val newHead = minOf(newReplayIndex, newMinCollectorIndex)
        repeat((newHead - head).toInt()) { values.removeFirst() }
        head = newHead
        replayIndex = newReplayIndex
        bufferSize = (bufferEnd - newHead).toInt()
        queueSize = (queueEnd - bufferEnd).toInt()
        changes.value++
    }

    /** Takes waiting values into the buffer while it has room. */
    private fun settle() {
        do {
            val end = head + bufferSize
            updateIndices(maxOf(replayIndex, end - replay), minCollectorIndex, end, end + queueSize)
            val admitted = queueSize > 0 && bufferSize < capacity
            if (admitted) {
                bufferSize++
                queueSize--
            }
        } while (admitted)
    }

    override suspend fun emit(value: Any?) {
        val index = synchronized(this) {
            (head + values.size).also {
                values.addLast(value)
                queueSize++
                settle()
            }
        }
        changes.first { synchronized(this) { index < head + bufferSize } }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        val next = synchronized(this) { longArrayOf(replayIndex).also { subscribers += it; counts.value = subscribers.size } }
        try {
            while (true) {
                var value: Any? = null
                changes.first {
                    synchronized(this) {
                        (next[0] < head + bufferSize).also {
                            if (it) {
                                value = values[(next[0]++ - head).toInt()]
                                settle()
                            }
                        }
                    }
                }
                collector.emit(value)
            }
        } finally {
            synchronized(this) {
                subscribers.remove(next)
                counts.value = subscribers.size
                settle()
            }
        }
    }

    fun launchSharing(scope: CoroutineScope, upstream: Flow<Any?>, policy: ShareStartPolicy) = scope.launch(
        start = if (policy === ShareStartPolicies.immediate) CoroutineStart.DEFAULT else CoroutineStart.UNDISPATCHED,
        block = CameraSuspendLambda(policy, upstream, this, null, 10) as suspend CoroutineScope.() -> Unit
    )
}
