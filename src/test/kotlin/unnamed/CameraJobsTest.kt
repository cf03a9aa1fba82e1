/*
 * Robolectric tests for the camera classes, run against a shadowed system CameraManager. Each test
 * builds its own objects from that manager and checks results through assertions, log lines
 * captured by ShadowLog and completed signals. The tests cover shutdown waiting on device
 * closures, routing events by camera id, reporting open errors, sending requests to a capture
 * session and tracking which cameras are present.
 */
package unnamed

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.first
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    /**
     * Registers cameras "0" and "1" on the shadow before any test body runs, so these are the only
     * ids the manager knows. Ids such as "7" and "9" in the tests are unknown to it.
     */
    private val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!.also {
        shadowOf(it).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(it).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    /**
     * Keeps only the message text of each entry logged under the tag, in the order ShadowLog
     * recorded them.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun shutdownAwaitsClosingDevicesThenClosesAll() = runBlocking {
        // The backend gets a Dispatchers.Default scope rather than the runBlocking scope, so its
        // work runs on other threads; the scope is cancelled explicitly at the end.
        val scope = CoroutineScope(Dispatchers.Default)
        val backend = CameraBackend(scope)
        backend.devices += ClosingDevice("0", 5_000)
        backend.devices += ClosingDevice("1", 50)
        // Shutdown starts before any device reports closure, so the test sees it waiting on the
        // devices.
        val shutdown = backend.shutdownAsync()
        // Only the first device ("0") is completed, so the single expected failure line names
        // Camera 1, the device left open.
        backend.devices[0].closed.complete(Unit)
        withTimeout(5_000) { shutdown.await() }
        assertTrue(backend.deviceManager.controller.state.closeAllSignal.isCompleted)
        // Exactly one "Failed" line is expected; a second entry for Camera 0 would make the lists
        // differ.
        assertEquals(listOf("Failed to await closure from ClosingDevice(Camera 1)!"), logs("CXCP").filter { it.startsWith("Failed") })

        // With the request queue closed, the request fails and the shutdown still finishes.
        (backend.deviceManager.requestSink.payload as BufferedQueue).channel.close()
        // A second shutdown must still finish within 5 s even though its close-all request can no
        // longer be queued; the failure is expected in the CXCP log instead.
        withTimeout(5_000) { backend.shutdownAsync().await() }
        assertTrue("Camera close all request failed!" in logs("CXCP"))
        scope.cancel()
    }

    @Test
    fun eventsOfOneCameraReachItsSink() = runBlocking {
        // The shared flow has no replay or buffer, so an event emitted before the collector
        // subscribes is lost.
        val events = MutableSharedFlow<Any?>()
        val received = Channel<Any?>(Channel.UNLIMITED)
        val collecting = SharedHolder(events).collectEvents(this, "1", object : EventSink {
            override fun success(event: Any?) { received.trySend(event) }
        })
        // Suspends until collectEvents has subscribed; without this wait, the first emits could
        // reach no one.
        events.subscriptionCount.first { it > 0 }
        // The four events alternate ids, so only n = 2 and n = 4 belong to camera "1".
        for ((id, n) in listOf("0" to 1, "1" to 2, "0" to 3, "1" to 4)) events.emit(mapOf("cameraId" to id, "n" to n))
        // Reads exactly two events, in order; if camera "0" events leaked through, the first value
        // received would be 1.
        assertEquals(listOf(2, 4), List(2) { (received.receive() as Map<*, *>)["n"] })
        // The collector was launched in the runBlocking scope, so runBlocking would never return
        // unless it is cancelled.
        collecting.cancel()
    }

    @Test
    fun openingReachesTheCallbackOrReportsTheError() = runBlocking {
        val opener = CameraOpener(manager)
        val opened = CameraStateCallback()
        opener.openCamera("0", opened)
        assertNotNull(opened.device)

        val missing = CameraStateCallback()
        // Id "7" is not registered, so the open is expected to fail with exactly one report. Its
        // code must equal CameraErrors.codeOf applied to the reported cause, and must not be 0.
        opener.openCamera("7", missing)
        val event = missing.reports.single()
        assertEquals(ErrorSource.CAMERA2_EXCEPTION, event.source)
        assertEquals(CameraErrorCode(CameraErrors.codeOf(event.cause!!)), event.code)
        assertNotEquals(0, event.code.value)

        // An exception whose code is 0 is only logged.
        val failing = object : CameraStateCallback() {
            // Throwing from onOpened produces an exception whose code is expected to be 0, so no
            // report may reach the callback.
            override fun onOpened(camera: CameraDevice) = throw IllegalStateException("no surface")
        }
        opener.openCamera("1", failing)
        assertTrue(failing.reports.isEmpty())
    }

    @Test
    fun requestsGoToTheSessionAndParametersMerge() = runBlocking {
        val camera = CameraStateCallback()
        manager.open("0", camera)
        var session: android.hardware.camera2.CameraCaptureSession? = null
        @Suppress("DEPRECATION")
        camera.device!!.createCaptureSession(emptyList(), object : android.hardware.camera2.CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: android.hardware.camera2.CameraCaptureSession) { session = configured }
            override fun onConfigureFailed(failed: android.hardware.camera2.CameraCaptureSession) = Unit
        }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val owner = RequestSessionOwner(session!!, this)
        val request = camera.device!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).build()
        // Two submitted requests are expected to yield the list [1, 1].
        assertEquals(listOf(1, 1), owner.submitRequests(listOf(request, request), SubmitOptions(null, null)).await())

        // The target starts with zoom = 1. Applying zoom = 2 and torch = true should replace zoom
        // and add torch, and the result equals exactly the new pair.
        val target = ParameterTarget().apply { parameters["zoom"] = 1 }
        assertEquals(mapOf("zoom" to 2, "torch" to true), owner.applyParameters(target, mapOf("zoom" to 2, "torch" to true)).await())
    }

    @Test
    fun firstCameraSetQueriesTheSystemAndLaterSetsApply() = runBlocking {
        val source = CameraPresenceSource(manager, this)
        // With a rendezvous channel, each send returns only once the monitor has taken the list.
        val lists = Channel<List<String>>()
        val monitor = source.startMonitoring(lists.consumeAsFlow())
        withTimeout(5_000) {
            // Although the first list is ["9"], the expected set is the system's {"0", "1"}; only
            // later lists are applied as given.
            lists.send(listOf("9"))
            source.cameras.first { it == setOf("0", "1") }
            lists.send(listOf("2"))
            source.cameras.first { it == setOf("2") }
            // After monitoring is switched off, list ["3"] should be logged as ignored and leave
            // the set at {"2"}. The loop polls the log because nothing else signals that the list
            // was handled.
            source.monitoring.set(false)
            lists.send(listOf("3"))
            while (logs("PipePresenceSrc").none { it.startsWith("Ignoring") }) delay(5)
        }
        assertEquals(setOf("2"), source.cameras.value)
        monitor.cancel()
    }
}
