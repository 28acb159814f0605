/*
 * Pins down how the core task, timer and signal types behave under Robolectric. idle advances the
 * main looper clock by the given milliseconds, so timeouts and timer ticks fire at exact virtual
 * times. Tasks are driven by hand through ManualTask done and errorFinish calls.
 */
package rs.lib.mp.task

import android.os.Looper
import java.time.Duration
import lib.android.signal.Signal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Timer
import rs.lib.task.TimedTask

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun compositeRunsSuccessiveChildrenInTurnAndTakesChildrenWhileRunning() {
        val composite = CompositeTask()
        val a = ManualTask()
        val b = ManualTask()
        val c = ManualTask()
        composite.add(a)
        // Marked successive, b waits for the child before it to finish, while a and c start at
        // once, c even though it joins after start; the composite succeeds only when all three are
        // done.
        composite.add(b, false, "successive")
        composite.start()
        assertTrue(a.isStarted)
        assertFalse(b.isStarted)
        composite.add(c)
        assertTrue(c.isStarted)
        a.done()
        assertTrue(b.isStarted)
        b.done()
        assertFalse(composite.isFinished)
        c.done()
        assertTrue(composite.isSuccess)
    }

    @Test
    fun compositeFailsWithChildErrorAndCancelsTheRest() {
        val composite = CompositeTask()
        val a = ManualTask()
        val b = ManualTask()
        composite.add(a)
        composite.add(b)
        composite.start()
        // One child's error ends the composite with that error's kind and cancels the children
        // still running.
        a.errorFinish(RsError("broken", "a failed"))
        assertTrue(b.isCancelled)
        assertFalse(composite.isSuccess)
        assertEquals("broken", composite.error?.kind())
    }

    @Test
    fun timedTaskGivesUpAfterItsTime() {
        val slow = ManualTask()
        val timed = TimedTask(2000, slow)
        timed.start()
        // At 1999 ms the task still runs; the next millisecond reaches the 2000 ms limit, cancels
        // the inner task and sets a timeout error.
        idle(1999)
        assertFalse(timed.isFinished)
        idle(1)
        assertTrue(timed.isFinished)
        assertTrue(slow.isCancelled)
        assertEquals("timeout", timed.error?.kind())

        val quick = ManualTask()
        val timed2 = TimedTask(2000, quick)
        timed2.start()
        quick.done()
        assertTrue(timed2.isSuccess)
    }

    @Test
    fun timerRepeatsItsCountAndPauses() {
        val timer = Timer(100, 3)
        var ticks = 0
        timer.onTick.add { ticks++ }
        timer.start()
        // Interval 100, count 3: by 150 ms one tick has fired and none fire while paused; after
        // resuming, the other two fire and the count caps the total at 3.
        idle(150)
        timer.setPlay(false)
        idle(500)
        assertEquals(1, ticks)
        timer.setPlay(true)
        idle(1000)
        assertEquals(3, ticks)
    }

    @Test
    fun signalAddOnceAndRemovalWhileDispatching() {
        val signal = Signal<Event>()
        val calls = ArrayList<String>()
        signal.addOnce { calls.add("once") }
        val self = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                calls.add("self")
                signal.remove(this)
            }
        }
        signal.add(self)
        signal.add { calls.add("last") }
        // The second dispatch reaches only the last listener, and removing a listener during a
        // dispatch does not skip the one after it.
        signal.dispatch(Event("a"))
        signal.dispatch(Event("b"))
        assertEquals(listOf("once", "self", "last", "last"), calls)
    }
}
