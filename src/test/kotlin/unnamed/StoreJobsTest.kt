/*
 * Tests for StoreEngine, a store backed by a properties file in a temporary folder. Each test
 * builds its own store from a file and a scope, then checks three things: the values emitted by
 * data, the value updateData returns and what the file holds. The tests also check that failed
 * reads and transforms leave the stored value intact, and that updates fail once the scope has
 * ended.
 */
package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.collect
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Reads the file directly as Properties, independent of the store, so the test checks what
     * actually reached the disk.
     */
    private fun fileValue(store: StoreEngine) = Properties().apply { store.file.inputStream().use(::load) }.toMap()

    @Test
    fun updatesReachTheFileAndARunningCollector() = runBlocking {
        val file = folder.newFile()
        file.writeText("a=1\n")
        val store = StoreEngine(file, CoroutineScope(Dispatchers.Default))
        val seen = Channel<Any?>(Channel.UNLIMITED)
        // The running collector first receives the file's content, then each update's value in
        // order.
        val collecting = launch { store.data.collect { seen.send(it) } }
        assertEquals(mapOf("a" to "1"), seen.receive())
        // updateData returns the new value: transforming {a=1} by setting a=2 gives {a=2}.
        assertEquals(mapOf("a" to "2"), store.updateData { it + ("a" to "2") })
        assertEquals(mapOf("a" to "2", "b" to "3"), store.updateData { it + ("b" to "3") })
        assertEquals(mapOf("a" to "2"), seen.receive())
        assertEquals(mapOf("a" to "2", "b" to "3"), seen.receive())
        assertEquals(mapOf("a" to "2", "b" to "3"), fileValue(store))
        collecting.cancelAndJoin()
        // No extra emissions are expected, and the collector count drops back to 0 after
        // cancellation.
        assertTrue(seen.tryReceive().isFailure)
        assertEquals(0, store.collectors.get())
    }

    @Test
    fun failedReadsAndTransformsKeepTheValue() = runBlocking {
        // A directory path cannot be read as the file, so collecting data is expected to throw
        // IOException. The nested runBlocking is there because assertThrows takes a plain lambda.
        val unreadable = StoreEngine(folder.newFolder(), CoroutineScope(Dispatchers.Default))
        assertThrows(IOException::class.java) { runBlocking { unreadable.data.collect {} } }

        val file = folder.newFile()
        file.writeText("a=1\n")
        val store = StoreEngine(file, CoroutineScope(Dispatchers.Default))
        // The transform's exception reaches the caller, the file keeps {a=1}, and the next update
        // builds on that value.
        val failure = runCatching { store.updateData { throw IllegalStateException("bad transform") } }.exceptionOrNull()
        assertEquals("bad transform", failure?.message)
        assertEquals(mapOf("a" to "1"), fileValue(store))
        assertEquals(mapOf("a" to "1", "b" to "2"), store.updateData { it + ("b" to "2") })
    }

    @Test
    fun updatesAfterTheScopeEndedFail() = runBlocking {
        val cancelled = CoroutineScope(Job())
        val closing = StoreEngine(folder.newFile(), cancelled)
        // With the scope cancelled, an update is expected to fail with that cancellation's
        // message.
        cancelled.cancel(CancellationException("store closed"))
        val cause = runCatching { closing.updateData { it } }.exceptionOrNull()
        assertEquals("store closed", cause?.message)

        val completed = Job()
        val store = StoreEngine(folder.newFile(), CoroutineScope(completed))
        // A scope whose job completed normally makes updates fail with ClosedSendChannelException.
        completed.complete()
        val closed = runCatching { store.updateData { it } }.exceptionOrNull()
        assertTrue(closed is ClosedSendChannelException)
        assertEquals("Channel was closed normally", closed?.message)
    }
}
