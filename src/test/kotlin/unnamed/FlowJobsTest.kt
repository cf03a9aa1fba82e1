/*
 * Tests for the channel and flow helpers. One test turns values into sharing commands, one checks
 * a blocking send on a bounded queue, and one checks when shared upstream work starts and stops
 * under different start policies. Another checks that dropping queued events waits for a held
 * mutex. JUnit creates a new test instance for each test, so the starts and stops counters begin
 * at zero every time.
 */
package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class FlowJobsTest {
    @Test
    fun channelFlowEmitsWhatItsProducerSent() = runBlocking {
        val commands = TransformFlow(StartPolicyBlock(ShareStartPolicy(0, 1), null), flowOf(1, 0), EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND)
        // Feeding the values 1 then 0 through the policy block is expected to emit START for 1,
        // then STOP and STOP_AND_RESET_REPLAY_CACHE for 0.
        assertEquals(listOf(SharingCommand.START, SharingCommand.STOP, SharingCommand.STOP_AND_RESET_REPLAY_CACHE), commands.toList())
    }

    @Test
    fun blockingSendWaitsForRoomOrAnswersTheClosure() {
        // The channel holds one element, so after "first" is sent, the blocking send of "second"
        // has to wait for room.
        val queue = BufferedQueue(Channel(1))
        queue.trySend("first")
        // The taker frees the slot after about 50 ms by receiving "first". That receive is what
        // lets trySendBlocking return ChannelOutcome(Unit).
        val taker = Thread { Thread.sleep(50); runBlocking { queue.channel.receive() } }.apply { start() }
        assertEquals(ChannelOutcome(Unit), queue.trySendBlocking("second"))
        taker.join()
        assertEquals("second", queue.channel.tryReceive().getOrNull())

        queue.channel.close(IllegalStateException("closed"))
        val closed = queue.trySendBlocking("third") as ChannelOutcome
        // Once the channel is closed with a cause, a blocking send returns a ClosedResult carrying
        // that cause instead of waiting.
        assertEquals("closed", (closed.value as ClosedResult).cause?.message)
    }

    private val starts = AtomicInteger()
    private val stops = AtomicInteger()
    /**
     * Each collection increments starts and emits the new count, so the value shows which run it
     * came from. The finally block counts a stop when collection is cancelled.
     */
    private val upstream = flow {
        try {
            emit(starts.incrementAndGet())
            awaitCancellation()
        } finally {
            stops.incrementAndGet()
        }
    }

    @Test
    fun immediateSharingStartsAtOnceAndOnFirstSubscriberWaits() = runBlocking {
        val eager = SharedBuffer(1, 8)
        val eagerJob = eager.launchSharing(this, upstream, ShareStartPolicies.immediate)
        // Immediate sharing starts the upstream with no subscriber at all; the test spins until
        // that start is counted.
        withTimeout(5_000) { while (starts.get() == 0) yield() }
        assertEquals(1, eager.first())
        eagerJob.cancelAndJoin()

        val lazy = SharedBuffer(1, 8)
        val lazyJob = lazy.launchSharing(this, upstream, ShareStartPolicies.onFirstSubscriber)
        // After yielding, starts is still 1, showing the lazy sharing has not started. The first()
        // call then subscribes and triggers run 2.
        repeat(10) { yield() }
        assertEquals(1, starts.get())
        assertEquals(2, lazy.first())
        lazyJob.cancelAndJoin()
    }

    @Test
    fun lastSubscriberLeavingStopsAndResetsTheReplay() = runBlocking {
        val buffer = SharedBuffer(1, 8)
        val sharing = buffer.launchSharing(this, upstream, ShareStartPolicy(0, 0))
        assertEquals(1, buffer.first())
        // first() unsubscribes after one item, leaving no subscribers. The test waits until the
        // upstream has stopped and the replay is empty, so the next first() restarts the upstream
        // and gets 2, not the stale 1.
        withTimeout(5_000) { while (stops.get() == 0 || buffer.bufferSize > 0) delay(5) }
        assertEquals(2, buffer.first())
        sharing.cancelAndJoin()
    }

    @Test
    fun droppingEventsWaitsForTheMutex() = runBlocking {
        val owner = EventQueueOwner()
        owner.events.addAll(listOf("a", "b"))
        // The mutex is held under the owner "other", so dropEvents must wait; both events stay
        // queued until it is unlocked.
        owner.mutex.lock("other")
        val dropping = launch { owner.dropEvents() }
        repeat(10) { yield() }
        assertEquals(2, owner.events.size)
        owner.mutex.unlock("other")
        dropping.join()
        assertTrue(owner.events.isEmpty())
        assertFalse(owner.mutex.isLocked)
    }
}
