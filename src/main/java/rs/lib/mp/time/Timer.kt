/*
 * A repeating countdown on a main-looper Handler that can be paused partway through an interval.
 * start and setPlay both go through schedule, which posts tickRunnable or, while paused, only
 * records the wait in pausedLeft. tick counts, reschedules unless the repeat limit is reached, and
 * only then dispatches onTick. Listeners therefore see the updated currentCount, and a stop from a
 * listener removes the post just made. stop and reset drop any pending post.
 */
package rs.lib.mp.time

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import lib.android.signal.Signal
import rs.lib.mp.event.Event

/**
 * Ticks onTick after each delay on the main thread's clock, repeatCount times (0 repeats for
 * ever). A paused timer keeps the time left until its next tick.
 */
class Timer(private var delay: Long, private val repeatCount: Int = 0) {
    @JvmField
    val onTick = Signal<Event>()

    var currentCount = 0
        private set
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var play = true
    private var dueTime = 0L
    /**
     * -1 means no paused remainder; 0 is a real remainder that fires at once on resume.
     */
    private var pausedLeft = -1L
    private val tickRunnable = Runnable { tick() }

    fun setDelay(delay: Long) {
        this.delay = delay
    }

    fun start() {
        if (running) return
        running = true
        schedule(delay)
    }

    fun stop() {
        running = false
        pausedLeft = -1
        handler.removeCallbacks(tickRunnable)
    }

    fun reset() {
        stop()
        currentCount = 0
    }

    fun setPlay(play: Boolean) {
        if (this.play == play) return
        this.play = play
        if (!running) return
        if (!play) {
            // Example: pausing 300 ms before dueTime leaves pausedLeft at 300, so resuming waits
            // 300 ms rather than a full delay.
            pausedLeft = maxOf(0L, dueTime - SystemClock.uptimeMillis())
            handler.removeCallbacks(tickRunnable)
        } else {
            val left = if (pausedLeft >= 0) pausedLeft else delay
            pausedLeft = -1
            schedule(left)
        }
    }

    fun dispose() {
        stop()
        onTick.removeAll()
    }

    private fun schedule(wait: Long) {
        if (!play) {
            pausedLeft = wait
            return
        }
        dueTime = SystemClock.uptimeMillis() + wait
        handler.postDelayed(tickRunnable, wait)
    }

    private fun tick() {
        if (!running) return
        currentCount++
        if (repeatCount > 0 && currentCount >= repeatCount) {
            running = false
        } else {
            schedule(delay)
        }
        onTick.dispatch(Event("tick"))
    }
}
