package unnamed

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation

/** A camera device that was asked to close: [closed] completes when it confirms. */
class ClosingDevice(val cameraId: String, val timeoutMillis: Long) {
    val closed = CompletableDeferred<Any?>()

    /** True once the device confirmed closure, false when that did not come within [timeoutMillis]. */
    fun awaitClosed(continuation: Continuation<Any?>): Any? = suspendOn(continuation) { withTimeoutOrNull(timeoutMillis) { closed.await(); true } ?: false }

    override fun toString() = "ClosingDevice(${CameraIds.describe(cameraId)})"
}

class CloseAllRequest {
    val done = CompletableDeferred<Any?>()
}

/** Takes the camera requests off its queue in order, on [scope]. */
class DeviceManager(scope: CoroutineScope) {
    class State {
        val closeAllSignal = CompletableDeferred<Any?>()
    }

    class Controller {
        val state = State()
    }

    val controller = Controller()
    val requestSink = SharedHolder(BufferedQueue(Channel(Channel.UNLIMITED)))

    init {
        scope.launch {
            for (request in (requestSink.payload as BufferedQueue).channel) {
                if (request is CloseAllRequest) request.done.complete(Unit)
            }
        }
    }
}

class CameraBackend(val scope: CoroutineScope) {
    val lock = Any()
    val devices = ArrayList<ClosingDevice>()
    val deviceManager = DeviceManager(scope)

    /** A copy of the devices still closing. */
    val closingDevices get() = devices.filter { !it.closed.isCompleted }

    fun shutdownAsync() = scope.async(block = CameraSuspendLambda(this, null, 0) as suspend CoroutineScope.() -> Any?)
}

object CameraIds {
    fun describe(cameraId: String) = "Camera $cameraId"
}

enum class ErrorSource { CAMERA2_EXCEPTION }

data class CameraErrorCode(val value: Int)

/** An error of a camera; [mask] is the default-argument mask of its call. */
class CameraErrorEvent(val source: ErrorSource, val code: CameraErrorCode, val cause: Throwable?, mask: Int)

object CameraErrors {
    /** The camera error code of an exception that opening a camera throws, 0 for others. */
    fun codeOf(error: Throwable) = when (error) {
        is CameraAccessException -> when (error.reason) {
            CameraAccessException.CAMERA_IN_USE -> CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
            CameraAccessException.MAX_CAMERAS_IN_USE -> CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
            CameraAccessException.CAMERA_DISABLED -> CameraDevice.StateCallback.ERROR_CAMERA_DISABLED
            else -> CameraDevice.StateCallback.ERROR_CAMERA_DEVICE
        }
        is SecurityException -> CameraDevice.StateCallback.ERROR_CAMERA_DISABLED
        is IllegalArgumentException -> CameraDevice.StateCallback.ERROR_CAMERA_SERVICE
        else -> 0
    }
}

/** The state callback of one camera: keeps the device once it is open and the error events reported to it. */
open class CameraStateCallback : CameraDevice.StateCallback() {
    var device: CameraDevice? = null
    val reports = ArrayList<CameraErrorEvent>()

    override fun onOpened(camera: CameraDevice) { device = camera }
    override fun onDisconnected(camera: CameraDevice) { device = null }
    override fun onError(camera: CameraDevice, error: Int) { device = null }

    fun report(camera: CameraDevice?, event: CameraErrorEvent) { reports += event }
}

fun CameraManager.open(cameraId: String, callback: CameraStateCallback) = openCamera(cameraId, InlineExecutor(), callback)

class CameraOpener(val openAction: CameraManager) {
    suspend fun openCamera(cameraId: String, callback: CameraStateCallback) = invokeBody(CameraSuspendLambda(this, cameraId, callback, null, 2), null)
}

class SubmitOptions(val callback: CameraCaptureSession.CaptureCallback?, val handler: Handler?)

/** What parameters are applied to: each application is merged into [parameters]. */
class ParameterTarget {
    val parameters = HashMap<Any?, Any?>()
}

class RequestControl(val session: CameraCaptureSession) {
    /** Captures each request in the session; answers the sequence ids that the session gave them. */
    fun submitRequests(requests: List<*>, options: SubmitOptions) = CompletableDeferred<Any?>().apply {
        runCatching { requests.map { session.capture(it as CaptureRequest, options.callback, options.handler) } }
            .fold(::complete, ::completeExceptionally)
    }

    fun applyParameters(target: ParameterTarget, parameters: Map<*, *>) = CompletableDeferred<Any?>().apply {
        complete(synchronized(target) { target.parameters.putAll(parameters); target.parameters.toMap() })
    }
}

class RequestSessionOwner(val session: CameraCaptureSession, val scope: CoroutineScope) {
    fun requestControl() = RequestControl(session)

    fun submitRequests(requests: List<*>, options: SubmitOptions) =
        scope.async(block = CameraSuspendLambda(this, null, requests, options, 7) as suspend CoroutineScope.() -> Any?)

    fun applyParameters(target: ParameterTarget, parameters: Map<*, *>) =
        scope.async(block = CameraSuspendLambda(this, null, target, parameters, 8) as suspend CoroutineScope.() -> Any?)
}

/** Publishes the set of camera ids in [cameras], from the system's camera service and the lists it monitors. */
class CameraPresenceSource(val cameraManager: CameraManager, val scope: CoroutineScope) {
    val monitoring = AtomicBoolean()
    val cameras = MutableStateFlow<Set<Any?>>(emptySet())

    fun applyCameras(cameraIds: List<*>, cause: Throwable?) {
        Log.d("PipePresenceSrc", "Applying camera set $cameraIds", cause)
        cameras.value = cameraIds.toSet()
    }

    fun freshQuery() = scope.launch { applyCameras(cameraManager.cameraIdList.toList(), null) }

    fun startMonitoring(cameraLists: Flow<List<String>>) = scope.launch {
        monitoring.set(true)
        val handler = CameraSuspendLambda(this@CameraPresenceSource, BooleanRef(true), null, 11)
        cameraLists.collect { invokeBody(handler, it) }
    }
}

/** Where the camera events of one camera go: the event channel's sink. */
interface EventSink {
    fun success(event: Any?)
}

/** Hands [sink] the events, maps with a "cameraId", of camera [cameraId] only; [index] is its lambda's. */
class FilteringCollector(val cameraId: String, val index: Int, val sink: EventSink) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if ((value as Map<*, *>)["cameraId"] == cameraId) sink.success(value)
    }
}

/** Holds pending camera events, guarded by [mutex]. */
class EventQueueOwner {
    val mutex = SuspendMutex()
    val events = java.util.concurrent.ConcurrentLinkedQueue<Any>()

    suspend fun dropEvents() = invokeBody(CameraSuspendLambda(this, null, 14), null)
}
