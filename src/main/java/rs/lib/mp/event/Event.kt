/*
 * Holds a typed event with a consumed flag, an event that carries a change, and a listener
 * interface with a lambda adapter.
 */
package rs.lib.mp.event

open class Event(@JvmField var type: String) {
    @JvmField
    var consumed = false

    companion object {
        val defaultType = "default"
    }
}

class DeltaEvent(type: String, @JvmField val delta: Any?) : Event(type)

interface EventListener<T> {
    fun onEvent(event: T?)
}

object EventListeners {
    @JvmStatic
    fun <T> of(fn: (T) -> Unit): EventListener<T> = object : EventListener<T> {
        @Suppress("UNCHECKED_CAST")
        override fun onEvent(event: T?) {
            // The cast is unchecked, so a null event reaches fn as null.
            fn(event as T)
        }
    }
}
