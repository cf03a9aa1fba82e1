/*
 * Tests for PruningQueue, driven through its channel. A prune function trims the pending items,
 * one callback receives the items left unprocessed and another processes each item. Processing
 * item 1 waits on a gate, which holds the loop busy so later items pile up in pending where the
 * tests can inspect them.
 */
package unnamed

import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PruningQueueTest {
    private val processed = ArrayList<Any?>()
    private val unprocessed = ArrayList<Any?>()
    private val gate = CompletableDeferred<Unit>()

    /**
     * Processing waits on the gate only for item 1, which keeps later items pending until the gate
     * completes.
     */
    private fun queue(prune: (ArrayDeque<Any?>) -> Unit) = PruningQueue(prune, { unprocessed.addAll(it) }) { item ->
        if (item == 1) gate.await()
        processed += item
    }

    /**
     * Polls with yield so the queue's loop, running on the same runBlocking thread, gets to make
     * progress. The wait gives up after 5 s.
     */
    private suspend fun waitFor(condition: () -> Boolean) = withTimeout(5_000) { while (!condition()) yield() }

    @Test
    fun itemsAreProcessedInOrderAsThePruneLeavesThem() = runBlocking {
        // Keeping only the last pending item turns 2, 3 and 4 into [4] while 1 is blocked, so the
        // processed order is 1 then 4.
        val queue = queue { while (it.size > 1) it.removeFirst() }
        val loop = queue.start(this)
        queue.channel.trySend(1)
        listOf(2, 3, 4).forEach { queue.channel.trySend(it) }
        waitFor { queue.pending.toList() == listOf(4) }
        gate.complete(Unit)
        waitFor { processed.size == 2 }
        assertEquals(listOf(1, 4), processed)
        loop.cancelAndJoin()
        assertEquals(emptyList<Any?>(), unprocessed)
    }

    @Test
    fun cancellingHandsBackWhatIsLeft() = runBlocking {
        val queue = queue {}
        val loop = queue.start(this)
        listOf(1, 2, 3).forEach { queue.channel.trySend(it) }
        // Item 1 is blocked in processing and, with no pruning, 2 and 3 stay pending; cancelling
        // hands exactly those back.
        waitFor { queue.pending.size == 2 }
        loop.cancelAndJoin()
        assertEquals(listOf(2, 3), unprocessed)
        // After cancellation, the channel is expected to be closed with a null cause.
        assertNull((queue.channel.trySend(4) as ClosedResult).cause)
    }

    @Test
    fun aProcessingErrorEndsTheLoopAndIsRethrown() = runBlocking {
        val queue = queue { throw IllegalStateException("bad prune") }
        val rethrown = CompletableDeferred<Throwable>()
        // Runs in a separate supervisor scope with a handler, so the prune error is captured
        // without cancelling runBlocking.
        queue.start(CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, error -> rethrown.complete(error) }))
        queue.channel.trySend(1)
        assertEquals("bad prune", withTimeout(5_000) { rethrown.await() }.message)
        assertEquals("bad prune", (queue.channel.trySend(2) as ClosedResult).cause?.message)
        // The failing prune ends the loop and closes the channel with that error as cause; item 1
        // is handed back unprocessed.
        assertEquals(listOf(1), unprocessed)
    }
}
