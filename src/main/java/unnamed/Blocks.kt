/*
 * Gives the merged suspend lambdas of the store, sharing, queue and share code one runtime: each
 * class is a SuspendLambda whose body() is picked by index, and MergedBlock supplies the create,
 * invoke and invokeSuspend steps they share. An invoke makes a fresh copy bound to the caller's
 * continuation, puts the arguments in value and extra, and starts it. invokeSuspend runs body()
 * once under label 0. When body() suspends, its later result comes back through label 1 to the
 * completion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package unnamed

import android.content.Intent
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * The suspend lambdas that the bodies of [CameraSuspendLambda] hand on, merged the same way: [index] selects
 * the body, [captured] and [captured2] hold what it closed over, [value] and [extra] what it was invoked with.
 * A body runs through [suspendOn]; label 1 is its only resume point.
 */
abstract class MergedBlock(arity: Int, completion: Continuation<Any?>?, val index: Int, val captured: Any?, val captured2: Any? = null) :
    SuspendLambda(arity, completion), Function2<Any?, Any?, Any?>, Function3<Any?, Any?, Any?, Any?> {
    /**
     * 0 before body() starts, 1 after; a started copy that is resumed passes its result through
     * instead of running body() again.
     */
    var label = 0
    var value: Any? = null
    var extra: Any? = null

    /**
     * Must return a new block with the same index and captures, since create sets value on the
     * copy and each call needs its own label.
     */
    abstract fun copy(completion: Continuation<Any?>): MergedBlock
    abstract suspend fun body(): Any?

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        copy(completion as Continuation<Any?>).also { it.value = value } as Continuation<Unit>

    /**
     * value gets p1 and p2 is the completion; the answer is body's value or COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation<*>) as MergedBlock).invokeSuspend(Result.success(Unit))

    /**
     * Three-argument form, as StartPolicyBlock and CommandCollectBlock read it: p1 becomes value,
     * p2 extra, p3 the completion.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        (create(p1, p3 as Continuation<*>) as MergedBlock).also { it.extra = p2 }.invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failure the body resumed with, so it reaches the completion as an exception.
        val value = result.getOrThrow()
        if (label != 0) return value
        label = 1
        // This block is the body's continuation, so a suspended body resumes here under label 1
        // and its result goes on to the completion.
        return suspendOn(this) { body() }
    }
}

class CoroutineBlock(captured: Any?, captured2: Any?, completion: Continuation<Any?>?, index: Int) : MergedBlock(2, completion, index, captured, captured2) {
    constructor(captured: Any?, completion: Continuation<Any?>?, index: Int) : this(captured, null, completion, index)

    override fun copy(completion: Continuation<Any?>) = CoroutineBlock(captured, captured2, completion, index)

    override suspend fun body(): Any? = when (index) {
        4 -> (captured as ChannelFlowBase).collectTo(value as ProducerTask)
        11 -> (captured as PruningQueue).process(captured2)
        // The store's consumer: takes update messages until none is pending.
        else -> {
            val actor = captured as StoreActor
            do {
                // A cancelled store scope stops the loop before the next message is taken.
                actor.scope.ensureActive()
                // Runs once per counted message: with the counter at 2, two messages are applied
                // (2→1→0) and the loop ends; receive throws once the channel is closed.
                actor.store.update(actor.queue.channel.receive() as UpdateMessage)
            } while (actor.payload.counter.decrementAndGet() != 0)
        }
    }
}

class TaskBlock(captured: Any?, captured2: Any?, completion: Continuation<Any?>?, index: Int) : MergedBlock(2, completion, index, captured, captured2) {
    constructor(captured: Any?, completion: Continuation<Any?>?, index: Int) : this(captured, null, completion, index)

    override fun copy(completion: Continuation<Any?>) = TaskBlock(captured, captured2, completion, index)

    override suspend fun body(): Any? = when (index) {
        // Drops the states no newer than the one the collection started from.
        5 -> (value as StoreState).let { it is DataState && it.version <= (captured as DataState).version }
        9 -> (captured as PruningQueue).run {
            // Queues value behind the items still pending, then lets prune drop those it
            // supersedes.
            pending.addLast(value)
            prune(pending)
        }
        // Builds the share intent from the call's arguments.
        else -> (captured2 as Map<*, *>).let { arguments ->
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, arguments["text"] as String)
                .putExtra(Intent.EXTRA_SUBJECT, arguments["subject"] as String?)
        }
    }
}

class StoreTask(captured: Any?, completion: Continuation<Any?>?, index: Int) : MergedBlock(2, completion, index, captured) {
    override fun copy(completion: Continuation<Any?>) = StoreTask(captured, completion, index)

    /**
     * Index 0 counts a starting collector; any other index answers the loaded state, reading the
     * file if needed.
     */
    override suspend fun body(): Any? = (captured as StoreEngine).let { if (index == 0) it.collectors.incrementAndGet() else it.readState() }
}

class StepBlock(arity: Int, completion: Continuation<Any?>?, index: Int) : MergedBlock(arity, completion, index, null) {
    override fun copy(completion: Continuation<Any?>) = StepBlock(arity, completion, index)

    /**
     * Index 3 lets values through until the final state; other indices answer true for any command
     * but START.
     */
    override suspend fun body(): Any? = if (index == 3) value !is FinalState else value != SharingCommand.START
}

class PredicateBlock(arity: Int, completion: Continuation<Any?>?, index: Int) : MergedBlock(arity, completion, index, null) {
    override fun copy(completion: Continuation<Any?>) = PredicateBlock(arity, completion, index)

    /**
     * True only for a positive count, so 1 gives true and 0 false.
     */
    override suspend fun body(): Any? = value as Int > 0
}

class RefBlock(captured: Any?, completion: Continuation<Any?>?, index: Int) : MergedBlock(2, completion, index, captured) {
    override fun copy(completion: Continuation<Any?>) = RefBlock(captured, completion, index)

    override suspend fun body(): Any? {
        (captured as ValueRef).value = null
        return Unit
    }
}

/** Turns a subscription count into share commands under the policy's stop timeout and replay expiry. */
class StartPolicyBlock(captured: Any?, completion: Continuation<Any?>?) : MergedBlock(3, completion, 0, captured) {
    override fun copy(completion: Continuation<Any?>) = StartPolicyBlock(captured, completion)

    override suspend fun body(): Any? {
        val policy = captured as ShareStartPolicy
        val commands = value as FlowCollector<Any?>
        // extra is the subscriber count: any positive count starts sharing at once.
        if (extra as Int > 0) return commands.emit(SharingCommand.START)
        // With count 0, stopTimeout 5000 and replayExpiration 0, this waits 5000 ms and then emits
        // only STOP_AND_RESET_REPLAY_CACHE; a cancellation during a delay emits nothing more.
        delay(policy.stopTimeout)
        // A positive expiration stops first and keeps the replay cache that many ms before
        // resetting it.
        if (policy.replayExpiration > 0) {
            commands.emit(SharingCommand.STOP)
            delay(policy.replayExpiration)
        }
        return commands.emit(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
    }
}

/** Runs the command handler for one command and emits what it answers. */
class CommandCollectBlock(captured: Any?, completion: Continuation<Any?>?) : MergedBlock(3, completion, 0, captured) {
    override fun copy(completion: Continuation<Any?>) = CommandCollectBlock(captured, completion)

    /**
     * captured!! throws when no handler was captured; value is the collector, extra the command.
     */
    override suspend fun body(): Any? = (value as FlowCollector<Any?>).emit(invokeBody(captured!!, extra))
}

class StoreCompletionBlock(captured: Any?, completion: Continuation<Any?>?) : MergedBlock(3, completion, 0, captured) {
    override fun copy(completion: Continuation<Any?>) = StoreCompletionBlock(captured, completion)

    /**
     * Undoes StoreTask's index 0 increment, so collectors counts only the running ones.
     */
    override suspend fun body(): Any? = (captured as StoreEngine).collectors.decrementAndGet()
}
