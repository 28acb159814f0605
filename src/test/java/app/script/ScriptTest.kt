/*
 * Unit tests for the script framework: sequential and parallel composition, pausing, cancelling,
 * sub-scripts and ScriptQueue. Time reaches scripts in two ways. Ticker.tick or a direct tick call
 * adds to each script's elapsed time. Waits added with addStepWithDelay pass only when the
 * Robolectric main looper is idled, so each test moves the two clocks separately. TimeScript is
 * the probe in every test: it counts the time it is given and finishes once enough has passed,
 * optionally logging its start and finish.
 */
package app.script

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.time.Ticker
import rs.lib.script.ScriptQueue

/** Finishes once its ticks add up to [duration] ms; records what happened to it. */
class TimeScript(private val duration: Long, private val log: MutableList<String>? = null, private val name: String = "") : Script() {
    /**
     * Total tick time this script has received; tests read it to see whether ticks reached the
     * script while it was paused or finished.
     */
    var elapsed = 0L

    override fun doStart() {
        log?.add("start $name")
    }

    /**
     * Finishes on the tick that brings the total to at least duration, so overshoot is allowed:
     * with duration 100, ticks of 60 and 60 finish it at 120.
     */
    override fun doTick(t: Long) {
        elapsed += t
        if (elapsed >= duration) finish()
    }

    override fun doFinish() {
        log?.add("finish $name")
    }
}

@RunWith(RobolectricTestRunner::class)
class ScriptTest {
    /**
     * Advances the main looper's virtual clock by ms and runs the tasks that fall due; the delays
     * between serial steps elapse only through this.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun serialScriptRunsStepsInTurnWithDelays() {
        val log = ArrayList<String>()
        val ticker = Ticker()
        val a = TimeScript(100, log, "a").also { it.ticker = ticker }
        val b = TimeScript(100, log, "b").also { it.ticker = ticker }
        val serial = SerialScript()
        serial.addStep(a)
        serial.addStepWithDelay(b, 500)
        var finished = false
        serial.onFinishCallbackFun = { finished = true }
        serial.start()
        // Only step a has started, because b waits until a finishes.
        assertEquals(listOf("start a"), log)
        ticker.tick(100)
        assertEquals(listOf("start a", "finish a"), log)
        // The 500 ms delay before b starts counting when a finishes, so b is still idle at 499 ms
        // and starts at 500.
        idle(499)
        assertFalse(b.isRunning)
        idle(1)
        assertTrue(b.isRunning)
        ticker.tick(100)
        assertTrue(finished)
        assertTrue(serial.isComplete())
    }

    @Test
    fun serialScriptPauseHoldsStepAndDelay() {
        val ticker = Ticker()
        val a = TimeScript(100).also { it.ticker = ticker }
        val b = TimeScript(100).also { it.ticker = ticker }
        val serial = SerialScript()
        serial.addStep(a)
        serial.addStepWithDelay(b, 500)
        serial.start()
        // Pausing the serial script also stops its running step from getting ticks, so a.elapsed
        // stays 0.
        serial.isPlay = false
        ticker.tick(100)
        assertEquals(0L, a.elapsed)
        serial.isPlay = true
        ticker.tick(100)
        // 300 of the 500 ms delay pass; the pause then holds the remaining 200 ms through 1000 ms
        // of idling, and resuming lets them run out: 199 ms is too short, 1 more starts b.
        idle(300)
        serial.isPlay = false
        idle(1000)
        assertFalse(b.isRunning)
        serial.isPlay = true
        idle(199)
        assertFalse(b.isRunning)
        idle(1)
        assertTrue(b.isRunning)
    }

    @Test
    fun cancelledStepCancelsSequence() {
        val a = TimeScript(100)
        val b = TimeScript(100)
        val serial = SerialScript()
        serial.addStep(a)
        serial.addStep(b)
        serial.start()
        // Cancelling the running child cancels the whole sequence, and the next step is never
        // started.
        a.cancel()
        assertTrue(serial.isCancelled)
        assertFalse(serial.isRunning)
        assertFalse(b.isStarted)
    }

    @Test
    fun parallelScriptTicksChildrenTogetherAndFinishesAfterAll() {
        val a = TimeScript(100)
        val b = TimeScript(200)
        val parallel = ParallelScript()
        parallel.addChild(a)
        parallel.addChild(b)
        parallel.start()
        // Each parallel tick goes to every child: after 100 ms, a (100) has finished and b (200)
        // has 100 elapsed, so the parent keeps running until the second tick ends b.
        parallel.tick(100)
        assertEquals(100L, b.elapsed)
        assertFalse(a.isRunning)
        assertTrue(parallel.isRunning)
        parallel.tick(100)
        assertFalse(parallel.isRunning)
        assertTrue(parallel.isComplete())

        val kept = ParallelScript()
        // With keep-alive set, the parent stays running after its only child has finished.
        kept.setKeepAlive(true)
        kept.addChild(TimeScript(10))
        kept.start()
        kept.tick(10)
        assertTrue(kept.isRunning)
    }

    @Test
    fun parallelCancelCancelsChildren() {
        val a = TimeScript(100)
        val b = TimeScript(100)
        val parallel = ParallelScript()
        parallel.addChild(a)
        parallel.addChild(b)
        parallel.start()
        parallel.cancel()
        assertTrue(a.isCancelled && b.isCancelled)
        assertFalse(parallel.isRunning)
    }

    @Test
    fun childFinishingOnStartLeavesTheOthersAndItsTicker() {
        val ticker = Ticker()
        var ticks = 0
        val instant = object : Script() {
            // Finishes inside its own start, before the Ticker could reach it, so its tick count
            // must stay 0.
            override fun doStart() = finish()
            override fun doTick(t: Long) {
                ticks++
            }
        }.also { it.ticker = ticker }
        val parallel = ParallelScript()
        parallel.addChild(instant)
        parallel.addChild(TimeScript(100))
        parallel.start()
        ticker.tick(10)
        assertEquals(0, ticks)
        // The instant child's finish must not end the parallel script while the other child is
        // still running.
        assertTrue(parallel.isRunning)
    }

    @Test
    fun tickerTicksPlayingScriptOnly() {
        val ticker = Ticker()
        val script = TimeScript(1000)
        script.ticker = ticker
        script.start()
        ticker.tick(30)
        // The 30 ms given while paused is dropped, so only the first tick counts.
        script.isPlay = false
        ticker.tick(30)
        assertEquals(30L, script.elapsed)
    }

    @Test
    fun subScriptReportsUnlessCancelled() {
        val calls = ArrayList<Script>()
        val sub = TimeScript(50)
        val parent = object : Script() {
            override fun doStart() {
                runSubScript(sub) { calls.add(it) }
            }
        }
        parent.start()
        // The callback gets the sub-script itself once it finishes.
        parent.tick(50)
        assertEquals(listOf<Script>(sub), calls)

        val sub2 = TimeScript(50)
        val parent2 = object : Script() {
            override fun doStart() {
                runSubScript(sub2) { calls.add(it) }
            }
        }
        parent2.start()
        // Cancelling the parent cancels the running sub-script, and the callback is not called, so
        // calls still has one entry.
        parent2.cancel()
        assertTrue(sub2.isCancelled)
        assertEquals(1, calls.size)
    }

    @Test
    fun cancelBeforeStartTellsFinishListeners() {
        val script = TimeScript(10)
        var told = false
        script.onFinishSignal.add { told = true }
        // Cancelled before it ever started, the script still fires onFinishSignal, but it does not
        // count as complete.
        script.cancel()
        assertTrue(told)
        assertFalse(script.isComplete())
    }

    @Test
    fun scriptQueueStartsAddedScriptsAtOnceAndStaysAlive() {
        val queue = ScriptQueue()
        queue.start()
        val a = TimeScript(200)
        queue.add(a)
        assertTrue(a.isRunning)
        // Scripts added to a running queue start at once and are ticked side by side: a gets 50 +
        // 50 = 100, b finishes on its own 50, and the last 100 brings a to its 200.
        queue.tick(50)
        val b = TimeScript(50)
        queue.add(b)
        assertTrue(b.isRunning)
        queue.tick(50)
        assertEquals(100L, a.elapsed)
        assertFalse(b.isRunning)
        queue.tick(100)
        assertFalse(a.isRunning)
        assertTrue(queue.isRunning)
    }
}
