// Stand-in for the device's window-layout backend, which no registry serves: it keeps the listeners added for
// each activity and hands them, on their executors, the layouts published to it.
package unnamed

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer

class WindowBackend {
    val listeners = ConcurrentHashMap<Consumer<Any?>, Pair<Activity, Executor>>()

    fun addListener(activity: Activity, executor: Executor, consumer: Consumer<Any?>) {
        listeners[consumer] = activity to executor
    }

    fun removeListener(consumer: Consumer<Any?>) {
        listeners.remove(consumer)
    }

    fun publish(activity: Activity, layout: Any?) = listeners.forEach { (consumer, owner) ->
        if (owner.first === activity) owner.second.execute { consumer.accept(layout) }
    }
}
