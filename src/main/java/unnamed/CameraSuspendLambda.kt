/*
 * Runs sixteen different coroutine bodies through one suspend-lambda class. `create` copies the
 * captured slots into a fresh instance for the same case, `invoke` creates one and starts it, and
 * `invokeSuspend` dispatches on `caseIndex` to one private method per body. Each body reads its
 * inputs from `firstArg`, `secondArg` and `thirdArg`, and it may park locals in the first two
 * slots before a suspending call. It sets `label` to the resume point and returns
 * `COROUTINE_SUSPENDED` when that call suspends. On resumption the same method is re-entered and
 * branches on `label`; any label it does not know throws `IllegalStateException`. The bodies cover
 * camera shutdown and opening, channel-backed flows, a store's state stream, shared-flow starting,
 * a pruning work queue, a share reply and window layout listening.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")
@file:OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package unnamed

import android.app.Activity
import android.content.Intent
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.internal.NopCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.selects.SelectImplementation
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Several suspend lambda bodies merged into one class. [caseIndex] selects the body,
 * the three argument slots hold its captured values and [label] its resume point.
 */
class CameraSuspendLambda : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Resume point inside the selected body. It is 0 before the first run, and each body sets it
     * just before a suspending call so the next entry continues from there.
     */
    var label: Int = 0
    /**
     * Picks the body both in `create` and in `invokeSuspend`. Any value other than 0 to 14,
     * including negatives, runs `listenForWindowLayouts`.
     */
    val caseIndex: Int
    /**
     * Holds a captured input or the value passed to `create`. Several bodies also reuse it to keep
     * an iterator, state or mutex across a suspension, and clear it to null before their last
     * suspension.
     */
    var firstArg: Any? = null
    /**
     * Like `firstArg`, this is either a captured input or, for cases 5 and 12, the value passed to
     * `create`, and bodies may overwrite it with a local that must survive a suspension.
     */
    var secondArg: Any? = null
    /**
     * Set once per instance and never reassigned, so each body reads its long-lived dependency
     * from here: backend, store, queue, buffer, callback or activity.
     */
    val thirdArg: Any?

    constructor(session: RequestSessionOwner, completion: Continuation<Any?>?, second: Any?, third: Any?, index: Int) : super(2, completion) {
        caseIndex = index
        firstArg = session
        secondArg = second
        thirdArg = third
    }

    /**
     * Sets only the third slot; the first and second start null, and `create` fills the second
     * from its value argument for cases 5 and 12.
     */
    constructor(third: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        caseIndex = index
        thirdArg = third
    }

    /**
     * Leaves `firstArg` null so that `create` can put its value argument there for cases 3, 4, 6,
     * 9, 11 and the default case.
     */
    constructor(second: Any?, third: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        caseIndex = index
        secondArg = second
        thirdArg = third
    }

    /**
     * Copies all three captured slots; cases 1, 2, 10 and 13 use it and ignore the value passed to
     * `create`.
     */
    constructor(first: Any?, second: Any?, third: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        caseIndex = index
        firstArg = first
        secondArg = second
        thirdArg = third
    }

    /**
     * Builds a new instance for the same case so each run gets its own `label` and slots, while
     * this instance keeps its captured values for reuse. For example, case 3 called as
     * `create(scope, k)` yields an instance with `firstArg = scope`, the same second and third
     * slots, completion `k` and label 0. Cases 0 and 14 carry only `thirdArg`, so their first two
     * slots start null.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val created: CameraSuspendLambda = when (caseIndex) {
            0 -> CameraSuspendLambda(thirdArg, continuation, 0)
            1 -> CameraSuspendLambda(firstArg, secondArg, thirdArg, continuation, 1)
            2 -> CameraSuspendLambda(firstArg, secondArg, thirdArg, continuation, 2)
            3 -> {
                val lambda = CameraSuspendLambda(secondArg, thirdArg, continuation, 3)
                lambda.firstArg = value
                lambda
            }
            4 -> {
                val lambda = CameraSuspendLambda(secondArg, thirdArg, continuation, 4)
                lambda.firstArg = value
                lambda
            }
            5 -> {
                val lambda = CameraSuspendLambda(thirdArg, continuation, 5)
                lambda.secondArg = value
                lambda
            }
            6 -> {
                val lambda = CameraSuspendLambda(secondArg, thirdArg, continuation, 6)
                lambda.firstArg = value
                lambda
            }
            // The casts throw `ClassCastException` if the stored first slot is not a
            // `RequestSessionOwner`.
            7 -> CameraSuspendLambda(firstArg as RequestSessionOwner, continuation, secondArg, thirdArg, 7)
            8 -> CameraSuspendLambda(firstArg as RequestSessionOwner, continuation, secondArg, thirdArg, 8)
            9 -> {
                val lambda = CameraSuspendLambda(secondArg, thirdArg, continuation, 9)
                lambda.firstArg = value
                lambda
            }
            10 -> CameraSuspendLambda(firstArg, secondArg, thirdArg, continuation, 10)
            11 -> {
                val lambda = CameraSuspendLambda(secondArg, thirdArg, continuation, 11)
                lambda.firstArg = value
                lambda
            }
            12 -> {
                val lambda = CameraSuspendLambda(thirdArg, continuation, 12)
                lambda.secondArg = value
                lambda
            }
            13 -> CameraSuspendLambda(firstArg, secondArg, thirdArg, continuation, 13)
            14 -> CameraSuspendLambda(thirdArg, continuation, 14)
            else -> {
                // The fallback always builds index 15, so an unknown `caseIndex` is normalised
                // here and still reaches `listenForWindowLayouts`.
                val lambda = CameraSuspendLambda(secondArg, thirdArg, continuation, 15)
                lambda.firstArg = value
                lambda
            }
        }
        return created as Continuation<Unit>
    }

    /**
     * `p2` must be the continuation that receives the final result. The new instance starts at
     * label 0 with a successful `Unit`, and the return value is either the body's result or
     * `COROUTINE_SUSPENDED`.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as CameraSuspendLambda).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (caseIndex) {
            0 -> shutdownAsync(result)
            1 -> collectCallback(result)
            2 -> openCamera(result)
            3 -> collectFlow(result)
            4 -> runCatchingSuspend(result)
            5 -> collectDataStore(result)
            6 -> sendUpdate(result)
            7 -> submitRequests(result)
            8 -> applyParameters(result)
            9 -> handleShareCommand(result)
            10 -> launchSharing(result)
            11 -> cameraSetUpdates(result)
            12 -> pruneQueue(result)
            13 -> shareResult(result)
            14 -> dropEvents(result)
            else -> listenForWindowLayouts(result)
        }
    }

    /**
     * Waits for each device in the backend's closing list to report closure, in turn, then queues
     * a close-all request on the device manager and waits for that request's `done` deferred. A
     * device that reports `false` only produces a warning, and the loop goes on to the next
     * device.
     */
    private fun shutdownAsync(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val iterator: Iterator<*>
        if (label == 0) {
            result.getOrThrow()
            val backend = thirdArg as CameraBackend
            // Only the read of `closingDevices` happens under `backend.lock`; the iteration below
            // runs without holding it.
            val devices = synchronized(backend.lock) { backend.closingDevices }
            iterator = devices.iterator()
        } else if (label == 1) {
            // Label 1 resumes after `awaitClosed` suspended. The iterator and the device being
            // awaited were parked in the first two slots, and the result is that device's closure
            // flag.
            val device = secondArg as ClosingDevice
            iterator = firstArg as Iterator<*>
            if (!(result.getOrThrow() as Boolean)) {
                Log.w("CXCP", "Failed to await closure from $device!")
            }
        } else if (label == 2) {
            result.getOrThrow()
            return Unit
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        while (iterator.hasNext()) {
            val device = iterator.next() as ClosingDevice
            Log.d("CXCP", "Camera2Backend#shutdownAsync: Awaiting closure from $device")
            // Saving the iterator and device before the call lets a suspended `awaitClosed` resume
            // the loop at the next device and not restart it.
            firstArg = iterator
            secondArg = device
            label = 1
            val closed = device.awaitClosed(this)
            if (closed === suspended) return suspended
            if (!(closed as Boolean)) {
                Log.w("CXCP", "Failed to await closure from $device!")
            }
        }
        Log.d("CXCP", "Camera2Backend#shutdownAsync: Closing all cameras (if any)")
        val manager = (thirdArg as CameraBackend).deviceManager
        // The close-all signal is completed before the request is queued, whether or not queuing
        // later succeeds.
        manager.controller.state.closeAllSignal.complete(Unit)
        val request = CloseAllRequest()
        val done = request.done
        // When `trySend` gives a `FailedResult`, `done` is completed here, so the await below
        // returns at once instead of waiting on a request that was never queued.
        if ((manager.requestSink.payload as BufferedQueue).trySend(request) is FailedResult) {
            Log.e("CXCP", "Camera close all request failed!")
            done.complete(Unit)
        }
        // References to the last iterator and device are dropped before the final suspension.
        firstArg = null
        secondArg = null
        label = 2
        if (done.await(this) === suspended) return suspended
        return Unit
    }

    /**
     * Collects the shared flow held by the `SharedHolder` into a `FilteringCollector` built from
     * the string key and the event sink. It returns `Unit` when `collect` returns or when the body
     * is resumed at label 1.
     */
    private fun collectCallback(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label == 0) {
            result.getOrThrow()
            val flow = (firstArg as SharedHolder).payload as MutableSharedFlow<Any?>
            val collector = FilteringCollector(secondArg as String, 0, thirdArg as EventSink)
            label = 1
            if (flow.collect(collector, this) === suspended) return suspended
        } else if (label == 1) {
            result.getOrThrow()
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Calls the opener's open action for the camera id with the state callback, without passing
     * this continuation. An exception thrown there, or delivered on a resume at label 1, is
     * logged. When `CameraErrors.codeOf` gives a nonzero code, the exception is also reported to
     * the callback as a `CAMERA2_EXCEPTION` error event. Every path except an invalid label
     * returns null.
     */
    private fun openCamera(result: Result<Any?>): Any? {
        val callback = thirdArg as CameraStateCallback
        val cameraId = secondArg as String
        val error: Exception
        if (label == 0) {
            result.getOrThrow()
            try {
                val action = (firstArg as CameraOpener).openAction
                // Label is set before the call so that any resume of this continuation is handled
                // by the label 1 branch.
                label = 1
                action.open(cameraId, callback)
                return null
            } catch (ex: Exception) {
                error = ex
            }
        } else if (label == 1) {
            try {
                result.getOrThrow()
                return null
            } catch (ex: Exception) {
                error = ex
            }
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        Log.w("CXCP", "Failed to open " + CameraIds.describe(cameraId), error)
        val code = CameraErrors.codeOf(error)
        // A code of 0 sends no error event to the callback; the failure is still logged above.
        if (code != 0) {
            callback.report(null, CameraErrorEvent(ErrorSource.CAMERA2_EXCEPTION, CameraErrorCode(code), error, 2))
        }
        CameraErrors.codeOf(error)
        return null
    }

    /**
     * Starts a producer coroutine in the collector's scope that runs the channel flow's block into
     * a new channel, then emits everything from that producer to the downstream collector.
     * Resumption at label 1 means emission has finished.
     */
    private fun collectFlow(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val scope = firstArg as CoroutineScope?
        if (label == 0) {
            result.getOrThrow()
            val collector = secondArg as FlowCollector<Any?>
            val flow = thirdArg as ChannelFlowBase
            val flowContext = flow.context
            val capacity = flow.capacity
            // A capacity of -3 becomes -2 before the channel is built; every other value,
            // including 0, is passed to `Channel` unchanged along with the flow's overflow mode.
            val channelCapacity = if (capacity == -3) -2 else capacity
            val overflow = flow.overflow
            val startMode = CoroutineStart.ATOMIC
            val block = CoroutineBlock(flow, null, 4)
            val channel = BufferedQueue(Channel(channelCapacity, overflow))
            // `scope` comes from `firstArg` and must be non-null here, or `!!` throws
            // `NullPointerException`.
            val producerContext = scope!!.newCoroutineContext(flowContext)
            val producer = ProducerTask(producerContext, channel)
            // With `CoroutineStart.ATOMIC` the producer begins running its block even if its
            // context is cancelled before dispatch.
            producer.start(startMode, producer, block)
            // The scope is no longer needed once the producer is running, so it is released before
            // the suspension.
            firstArg = null
            label = 1
            if (ChannelEmitters.emitAll(collector, producer, true, this) === suspended) return suspended
        } else if (label == 1) {
            result.getOrThrow()
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Sends `thirdArg` through the queue and turns the outcome into a value, not a throw. Success
     * gives `ChannelOutcome(Unit)`, and any throwable becomes
     * `ChannelOutcome(ClosedResult(throwable))`. For example, a send that throws
     * `ClosedSendChannelException` returns a `ClosedResult` wrapping that exception. Cancellation
     * is caught the same way.
     */
    private fun runCatchingSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        var failure: Throwable? = null
        if (label == 0) {
            result.getOrThrow()
            val sender = secondArg as BufferedQueue
            val payload = thirdArg
            try {
                // `firstArg` holds nothing needed after the send, so it is cleared before the
                // possible suspension.
                firstArg = null
                label = 1
                if (sender.send(this, payload) === suspended) return suspended
            } catch (ex: Throwable) {
                failure = ex
            }
        } else if (label == 1) {
            try {
                result.getOrThrow()
            } catch (ex: Throwable) {
                failure = ex
            }
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        var value: Any? = Unit
        if (failure != null) {
            value = ClosedResult(failure)
        }
        return ChannelOutcome(value)
    }

    /**
     * Emits the store's current value once, then collects the store's later states into the same
     * collector. Label 1 follows loading the current state in the store scope's context. Label 2
     * follows the single emit, and label 3 follows collecting the update flow.
     */
    private fun collectDataStore(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val store = thirdArg as StoreEngine
        val collector: FlowCollector<Any?>
        val state: StoreState
        var emitted = false
        if (label == 0) {
            result.getOrThrow()
            collector = secondArg as FlowCollector<Any?>
            label = 1
            // Loading runs a `StoreTask` in the store scope's coroutine context; if it suspends,
            // the loaded state arrives at label 1 as the result.
            val loaded = CoroutineLaunchers.runWithContext(store.scope.coroutineContext, StoreTask(store, null, 2), this)
            if (loaded === suspended) return suspended
            state = loaded as StoreState
        } else if (label == 1) {
            collector = secondArg as FlowCollector<Any?>
            state = result.getOrThrow() as StoreState
        } else if (label == 2) {
            // At label 2 the emitted state and collector come back from the slots, and `emitted`
            // stops the value from being emitted a second time.
            state = firstArg as DataState
            collector = secondArg as FlowCollector<Any?>
            result.getOrThrow()
            emitted = true
        } else if (label == 3) {
            result.getOrThrow()
            return Unit
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        if (!emitted) {
            // Only `DataState` carries a value to emit. An uninitialized state throws
            // `IllegalStateException`, a read error rethrows its stored error, and a final state
            // ends the body with no updates. Any other state type goes straight to the update
            // stream without an emit.
            if (state is DataState) {
                val value = state.value
                secondArg = collector
                firstArg = state
                label = 2
                if (collector.emit(value, this) === suspended) return suspended
            } else {
                if (state is UninitializedState) {
                    throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
                if (state is ReadErrorState) {
                    throw state.error
                }
                if (state is FinalState) {
                    return Unit
                }
            }
        }
        // Keep emitting later states after the current one
        val stream = store.stateHolder.stream
        val loadTask = StoreTask(store, null, 0)
        val loadStage = FlowStage(loadTask, 1, stream)
        val step = StepBlock(2, null, 3)
        val stepStage = FlowStage(loadStage, 4, step)
        val stateBlock = TaskBlock(state, null, 5)
        val stateStage = FlowStage(stepStage, 3, stateBlock)
        val mapped = MappedFlow(stateStage, 0)
        val finisher = StoreCompletionBlock(store, null)
        val updates = FlowStage(mapped, 0, finisher)
        // Both slots are cleared before the last suspension so the update collection does not keep
        // the first state or the collector alive through them.
        secondArg = null
        firstArg = null
        label = 3
        // A `FailingCollector` rethrows its stored error instead of having the updates collected
        // into it.
        if (collector is FailingCollector) {
            throw collector.error
        }
        if (updates.collect(collector, this) === suspended) return suspended
        return Unit
    }

    /**
     * Posts an update message to the store's actor and waits for the reply. The message carries
     * the transform from `thirdArg`, a fresh `CompletableDeferred`, a snapshot of the current
     * state and the caller's coroutine context. Resumption at label 1 returns the reply value
     * unchanged.
     */
    private fun sendUpdate(result: Result<Any?>): Any? {
        val store = secondArg as StoreEngine
        if (label == 0) {
            result.getOrThrow()
            val scope = firstArg as CoroutineScope
            val response = CompletableDeferred<Any?>()
            val state = store.stateHolder.currentState()
            val message = UpdateMessage(thirdArg as Function2<*, *, *>, response, state, scope.coroutineContext)
            val actor = store.actor
            val sent = actor.queue.trySend(message)
            // A closed queue rethrows its cause, or throws `ClosedSendChannelException` when it
            // was closed without one.
            if (sent is ClosedResult) {
                val cause = sent.cause
                throw cause ?: ClosedSendChannelException("Channel was closed normally")
            }
            if (sent !is FailedResult) {
                // The first pending message starts the consumer
                if (((actor.payload as CounterHolder).counter as AtomicInteger).getAndIncrement() == 0) {
                    // The counter's old value decides the launch. If three messages arrive before
                    // the consumer drains any, `getAndIncrement` returns 0, 1 and 2, so only the
                    // first sender launches the consumer.
                    CoroutineLaunchers.launchTask(actor.scope, null, CoroutineBlock(actor, null, 12), 3)
                }
                label = 1
                // Returns the awaited value directly, which is either the reply or
                // `COROUTINE_SUSPENDED`.
                return response.await(this)
            }
            // Reached only when `trySend` gives a `FailedResult` that is not a `ClosedResult`.
            throw IllegalStateException("Check failed.")
        } else if (label == 1) {
            return result.getOrThrow()
        }
        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }

    /**
     * Passes the request list and options to the session's request control and returns whatever
     * its deferred produces. The value comes either directly or, after a suspension, from the
     * label 1 branch.
     */
    private fun submitRequests(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label == 0) {
            result.getOrThrow()
            val deferred = (firstArg as RequestSessionOwner).requestControl().submitRequests(secondArg as List<*>, thirdArg as SubmitOptions)
            label = 1
            val value = deferred.await(this)
            return if (value === suspended) suspended else value
        } else if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return result.getOrThrow()
    }

    /**
     * Passes the target and parameter map to the session's request control and returns the
     * deferred's value, directly or on resumption at label 1.
     */
    private fun applyParameters(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label == 0) {
            result.getOrThrow()
            val deferred = (firstArg as RequestSessionOwner).requestControl().applyParameters(secondArg as ParameterTarget, thirdArg as Map<*, *>)
            label = 1
            val value = deferred.await(this)
            return if (value === suspended) suspended else value
        } else if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return result.getOrThrow()
    }

    /**
     * Handles one `SharingCommand` read from `firstArg` for the shared buffer. `START` collects
     * the upstream into the buffer and suspends until that collection ends. `STOP` does nothing,
     * and `STOP_AND_RESET_REPLAY_CACHE` moves the buffer indices while holding the buffer's lock.
     */
    private fun handleShareCommand(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label == 0) {
            result.getOrThrow()
            val buffer = thirdArg as SharedBuffer
            when (firstArg as SharingCommand) {
                SharingCommand.START -> {
                    val upstream = secondArg as Flow<Any?>
                    // The command is no longer needed while upstream is being collected, so its
                    // slot is cleared before suspending.
                    firstArg = null
                    label = 1
                    if (upstream.collect(buffer, this) === suspended) return suspended
                }
                SharingCommand.STOP -> Unit
                SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> synchronized(buffer) {
                    // With head 10, bufferSize 4 and queueSize 2, this passes 14, the unchanged
                    // `minCollectorIndex`, 14 and 16. The first and third positions both land at
                    // the end of the buffered values, and the last lands at the end of the queue.
                    buffer.updateIndices(
                        buffer.headIndex() + buffer.bufferSize,
                        buffer.minCollectorIndex,
                        buffer.headIndex() + buffer.bufferSize,
                        buffer.headIndex() + buffer.bufferSize + buffer.queueSize
                    )
                }
            }
        } else if (label == 1) {
            result.getOrThrow()
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Starts collecting upstream into the shared buffer according to the start policy in
     * `firstArg`. The immediate policy collects at once (label 1). The on-first-subscriber policy
     * waits until the subscription counts pass a predicate and then collects (labels 2 and 3). Any
     * other policy goes through the command pipeline below (label 4).
     */
    private fun launchSharing(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val upstream = secondArg as Flow<Any?>
        val buffer = thirdArg as SharedBuffer
        if (label == 0) {
            result.getOrThrow()
            val policy = firstArg as ShareStartPolicy
            if (policy === ShareStartPolicies.immediate) {
                label = 1
                if (upstream.collect(buffer, this) === suspended) return suspended
                return Unit
            }
            if (policy !== ShareStartPolicies.onFirstSubscriber) {
                // Other policies turn subscription counts into start/stop commands
                val counts = buffer.subscriptionCounts()
                val policyBlock = StartPolicyBlock(policy, null)
                val emptyContext = EmptyCoroutineContext
                val overflow = BufferOverflow.SUSPEND
                // Both transform stages use an empty context, `Channel.BUFFERED` capacity and
                // `SUSPEND` overflow, and `distinctUntilChanged` keeps a repeated command from
                // reaching the handler twice in a row.
                val commands = TransformFlow(policyBlock, counts, emptyContext, Channel.BUFFERED, overflow)
                val step = StepBlock(2, null, 5)
                val adaptedCommands = FlowStage(commands, 3, step).distinctUntilChanged()
                // `handleShareCommand` reads the command from `firstArg`, which `create` fills
                // from its value argument, so this handler must be invoked with the command as its
                // first argument.
                val handler = CameraSuspendLambda(upstream, buffer, null, 9)
                label = 4
                val collectBlock = CommandCollectBlock(handler, null)
                // The commands flow is collected only for its side effects: `NopCollector`
                // discards every element.
                val collected = TransformFlow(collectBlock, adaptedCommands, emptyContext, Channel.BUFFERED, overflow).buffer(0)
                    .collect(NopCollector, this)
                if (collected === suspended) return suspended
                return Unit
            }
            val counts = buffer.subscriptionCounts()
            val predicate = PredicateBlock(2, null, 1)
            label = 2
            if (FlowAwaits.awaitFirst(counts, predicate, this) === suspended) return suspended
        } else if (label == 1) {
            result.getOrThrow()
            return Unit
        } else if (label == 2) {
            result.getOrThrow()
        } else if (label == 3 || label == 4) {
            result.getOrThrow()
            return Unit
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Reached after the subscriber predicate is met, either directly at label 0 or on
        // resumption at label 2.
        label = 3
        if (upstream.collect(buffer, this) === suspended) return suspended
        return Unit
    }

    /**
     * Handles one emitted camera list while the `BooleanRef` marks whether the first set is still
     * pending. With monitoring stopped, the list is only logged. Once the flag is false, each list
     * is applied directly. While the flag is true, the list is not applied: a fresh query runs and
     * is awaited, and then the flag is cleared. So the first emission triggers a query, and the
     * second is applied.
     */
    private fun cameraSetUpdates(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val firstSet = thirdArg as BooleanRef
        val source = secondArg as CameraPresenceSource
        if (label == 0) {
            result.getOrThrow()
            val list = firstArg as List<*>
            Log.d("PipePresenceSrc", "Flow emitted new camera set: " + list.joinToString())
            // Monitoring is checked before the flag, so a list received while stopped leaves
            // `firstSet` unchanged for the next emission.
            if (!source.monitoring.get()) {
                Log.d("PipePresenceSrc", "Ignoring camera update because monitoring is stopped.")
            } else if (!firstSet.value) {
                source.applyCameras(list, null)
            } else {
                Log.i("PipePresenceSrc", "Handling first camera set, triggering fresh query.")
                val query = source.freshQuery()
                label = 1
                if (JobAwaits.await(query, this) === suspended) return suspended
                firstSet.value = false
            }
        } else if (label == 1) {
            result.getOrThrow()
            // The flag is cleared only after the query's await succeeds; if `getOrThrow` rethrows,
            // the flag stays true.
            firstSet.value = false
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Runs the queue's pending items one at a time. Each loop pass selects between a message on
     * the queue channel and the join of the running job. After each selection, the next pending
     * item is launched if no job is running. Processing stops when the scope is inactive, on
     * cancellation, when a launched job is already cancelled, or on another throwable. Then
     * `queue.finish(error)` runs, and a non-null error is rethrown.
     */
    private fun pruneQueue(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val queue = thirdArg as PruningQueue
        val pending = queue.pending
        var error: Throwable? = null
        // The `do`/`while (false)` block gives every `break@process` the same exit into
        // `queue.finish` below.
        process@ do {
            val scope: CoroutineScope
            val current: ValueRef
            if (label == 0) {
                result.getOrThrow()
                scope = secondArg as CoroutineScope
                // `current` holds the job running the current item; null means no item is running.
                current = ValueRef()
            } else if (label == 1) {
                current = firstArg as ValueRef
                scope = secondArg as CoroutineScope
                try {
                    result.getOrThrow()
                } catch (ex: CancellationException) {
                    Log.d("CXCP", "PruningProcessingQueue: Scope cancelled")
                    break@process
                } catch (ex: Throwable) {
                    Log.e("CXCP", "Encountered exception during processing", ex)
                    error = ex
                    break@process
                }
                // Start the next pending item when no job is running
                if (!pending.isEmpty() && current.value == null) {
                    val item = pending.first()
                    val job = CoroutineLaunchers.launchJob(scope, null, null, CoroutineBlock(queue, item, null, 11), 3)
                    // An item whose job comes back already cancelled stays in `pending`, because
                    // `removeFirst` runs only after this check.
                    if (job.isCancelled) {
                        Log.i("CXCP", "Unable to process $item due to Job cancellation")
                        break@process
                    }
                    pending.removeFirst()
                    current.value = job
                }
            } else {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            while (true) {
                if (!scope.isActive) {
                    break@process
                }
                val selected: Any?
                try {
                    val select = SelectOperation(context)
                    select.onClause(queue.channel.receiveClause(), TaskBlock(queue, null, 9))
                    val running = current.value as Job?
                    if (running != null) {
                        // The join clause is registered only while a job is running, so an idle
                        // queue waits on the channel alone.
                        select.onClause(running.onJoin, RefBlock(current, null, 2))
                    }
                    // Scope and the job reference are parked before the select so a resume at
                    // label 1 can restore them.
                    secondArg = scope
                    firstArg = current
                    label = 1
                    // Uses `completeSelect` when the select's volatile state is already a
                    // `ClauseData` and `awaitSelect` otherwise. Either may return
                    // `COROUTINE_SUSPENDED`, which is checked after the try.
                    selected = if (UnsafeAccess.unsafe.getObjectVolatile(select, SelectOperation.stateOffset) is SelectImplementation<*>.ClauseData) {
                        select.completeSelect(this)
                    } else {
                        select.awaitSelect(this)
                    }
                } catch (ex: CancellationException) {
                    Log.d("CXCP", "PruningProcessingQueue: Scope cancelled")
                    break@process
                } catch (ex: Throwable) {
                    Log.e("CXCP", "Encountered exception during processing", ex)
                    error = ex
                    break@process
                }
                if (selected === suspended) return suspended
                if (!pending.isEmpty() && current.value == null) {
                    val item = pending.first()
                    val job = CoroutineLaunchers.launchJob(scope, null, null, CoroutineBlock(queue, item, null, 11), 3)
                    if (job.isCancelled) {
                        Log.i("CXCP", "Unable to process $item due to Job cancellation")
                        break@process
                    }
                    pending.removeFirst()
                    current.value = job
                }
            }
        } while (false)
        // `finish` runs on every exit except a suspension or an invalid label, and gets null after
        // a clean stop or cancellation.
        queue.finish(error)
        if (error != null) throw error
        return null
    }

    /**
     * Builds an intent from the map in `thirdArg` on the launcher's dispatcher, then launches it.
     * Cancellation is rethrown untouched at each step. Any other failure marks the tracker's
     * callback state finished, drops its callback and replies on the method channel with error
     * code "Share failed". A successful launch sends nothing through `reply` here.
     */
    private fun shareResult(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val call = secondArg as PendingShare
        val reply = call.result as MethodChannel.Result
        val tracker = call.tracker
        val launcher = firstArg as ShareLauncher
        var failure: Throwable? = null
        var intent: Any? = null
        if (label == 0) {
            result.getOrThrow()
            try {
                val dispatcher = launcher.dispatcher
                val block = TaskBlock(launcher, thirdArg as Map<*, *>, null, 10)
                label = 1
                intent = CoroutineLaunchers.runWithContext(dispatcher, block, this)
                if (intent === suspended) return suspended
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                failure = ex
            }
        } else if (label == 1) {
            try {
                intent = result.getOrThrow()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                failure = ex
            }
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        if (failure == null) {
            try {
                // The intent may be null; the cast to `Intent?` accepts it and passes null to
                // `launch`.
                launcher.launch(intent as Intent?)
                return Unit
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                failure = ex
            }
        }
        // `failure` is non-null here, because a successful launch returns above and the
        // invalid-label case throws.
        val error = failure!!
        val state = tracker.callbackState
        state.finished.set(true)
        state.callback = null
        reply.error("Share failed", error.message, error)
        return Unit
    }

    /**
     * Empties the owner's event queue while holding its suspending mutex. The `finally` block
     * releases the mutex even if polling throws.
     */
    private fun dropEvents(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val owner: EventQueueOwner
        val mutex: SuspendMutex
        if (label == 0) {
            result.getOrThrow()
            owner = thirdArg as EventQueueOwner
            mutex = owner.mutex
            // The mutex and owner are parked in the slots so a resume after a suspended `lock` can
            // find them at label 1.
            firstArg = mutex
            secondArg = owner
            label = 1
            if (mutex.lock(this) === suspended) return suspended
        } else if (label == 1) {
            owner = secondArg as EventQueueOwner
            mutex = firstArg as SuspendMutex
            result.getOrThrow()
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        try {
            while (!owner.events.isEmpty()) {
                owner.events.poll()
            }
        } finally {
            mutex.unlock(null)
        }
        return Unit
    }

    /**
     * Registers a consumer that wraps the producer from `firstArg` with the window backend for the
     * activity in `thirdArg`, using an inline executor. It then suspends in `awaitClose` with a
     * `RemoveListenerBlock` for the same source and consumer, which ties removal of the listener
     * to the producer closing.
     */
    private fun listenForWindowLayouts(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val source = secondArg as WindowInfoSource
        if (label == 0) {
            result.getOrThrow()
            val producer = firstArg as ProducerTask
            val consumer = ConsumerAdapter(producer, 3)
            source.backend.addListener(thirdArg as Activity, InlineExecutor(), consumer)
            val removal = RemoveListenerBlock(source, consumer)
            label = 1
            if (ProducerSupport.awaitClose(producer, removal, this) === suspended) return suspended
        } else if (label == 1) {
            result.getOrThrow()
        } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
