package rs.lib.mp.time

import lib.android.signal.Signal
import rs.lib.mp.event.Event

/** Frame clock: each tick(delta) dispatches onTick with the time passed since the last one. */
class Ticker {
    @JvmField
    val onTick = Signal<Event>()

    var delta = 0L
        private set

    fun tick(delta: Long) {
        // Set before dispatch, so onTick listeners read this tick's delta.
        this.delta = delta
        onTick.dispatch(Event("tick"))
    }
}
