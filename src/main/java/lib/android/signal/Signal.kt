package lib.android.signal

import rs.lib.mp.event.EventListener

/**
 * Listeners are called in the order they were added. A listener may add or remove listeners,
 * itself included, while it is called.
 */
class Signal<T> {
    private class Entry(val listener: Any, val once: Boolean)

    private var entries = ArrayList<Entry>()

    fun add(listener: EventListener<in T>) {
        entries.add(Entry(listener, false))
    }

    fun add(listener: (T) -> Unit) {
        entries.add(Entry(listener, false))
    }

    fun addOnce(listener: EventListener<in T>) {
        entries.add(Entry(listener, true))
    }

    fun addOnce(listener: (T) -> Unit) {
        entries.add(Entry(listener, true))
    }

    fun remove(listener: EventListener<in T>) = removeListener(listener)

    fun remove(listener: (T) -> Unit) = removeListener(listener)

    private fun removeListener(listener: Any) {
        // Removes every entry of this listener, whether added with add or addOnce. A lambda must
        // be the same object that was added.
        entries = ArrayList(entries.filter { it.listener != listener })
    }

    fun removeAll() {
        entries = ArrayList()
    }

    fun clear() = removeAll()

    @Suppress("UNCHECKED_CAST")
    fun dispatch(event: T?) {
        val snapshot = entries
        // Iterates over a copy, so listeners added during this dispatch are first called on the
        // next one.
        for (entry in snapshot.toList()) {
            // Skips a listener removed by an earlier one during this dispatch.
            if (!entries.contains(entry)) continue
            if (entry.once) {
                // Removed before it is called, so a dispatch started from inside the listener does
                // not call it again.
                entries = ArrayList(entries.filter { it !== entry })
            }
            when (val l = entry.listener) {
                is EventListener<*> -> (l as EventListener<T>).onEvent(event)
                else -> (l as (T?) -> Unit).invoke(event)
            }
        }
    }
}
