/*
 * Robolectric tests for sharing and window layouts. Sharing is checked on the intent the activity
 * was asked to start and on the errors recorded by the result object. Window layouts are checked
 * by publishing them through a WindowBackend while a flow collects them. The collected values and
 * the backend's listener map must show that the listener is added while collecting and removed
 * after.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareAndWindowTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val errors = ArrayList<List<Any?>>()
    /**
     * Records each error call as [code, message, details] so tests can inspect every argument.
     */
    private val result = object : MethodChannel.Result {
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            errors += listOf(errorCode, errorMessage, errorDetails)
        }
    }

    @Test
    fun sharingStartsASendIntent() = runBlocking {
        val tracker = ShareTracker("callback")
        ShareLauncher(activity, Dispatchers.Default, this).share(PendingShare(result, tracker), mapOf("text" to "hello", "subject" to "greeting")).join()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, started.action)
        assertEquals("hello", started.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("greeting", started.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(errors.isEmpty())
        // A successful share leaves the tracker unfinished, and no error is reported.
        assertFalse(tracker.callbackState.finished.get())

        // Without "text" the share is expected to fail. The result receives "Share failed" with a
        // NullPointerException as details, and the tracker is finished with its callback cleared.
        ShareLauncher(activity, Dispatchers.Default, this).share(PendingShare(result, tracker), mapOf("subject" to "no text")).join()
        assertEquals("Share failed", errors.single()[0])
        assertTrue(errors.single()[2] is NullPointerException)
        assertTrue(tracker.callbackState.finished.get())
        assertNull(tracker.callbackState.callback)
    }

    @Test
    fun windowLayoutsArriveWhileCollected() = runBlocking {
        val backend = WindowBackend()
        val layouts = async { WindowInfoSource(backend).windowLayoutInfo(activity).take(2).toList() }
        // Waits until the flow has registered its listener; layouts published before that would
        // reach no one.
        withTimeout(5_000) { while (backend.listeners.isEmpty()) yield() }
        backend.publish(activity, "folded")
        backend.publish(activity, "flat")
        assertEquals(listOf("folded", "flat"), layouts.await())
        // Once take(2) completes, collection ends and the listener is expected to be removed from
        // the backend.
        assertTrue(backend.listeners.isEmpty())
    }
}
