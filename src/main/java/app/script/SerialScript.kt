/*
 * Plays its steps one after another in the order they were added: doStart begins the first step,
 * and each normal finish of the current child begins the next, until the list is empty and this
 * script finishes. A step with a nonzero delay is begun from a Timer tick instead of immediately.
 * Cancelling a child cancels the whole sequence, and cancelling the sequence cancels the current
 * child.
 */
package app.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Timer

/**
 * Scripts are started one after another.
 * The serial script is finished when its last script finishes.
 */
class SerialScript : Script() {

    /**
     * Steps are removed from the front as they run, so a script started again after all steps have
     * run finishes at once.
     */
    private val steps = ArrayList<SerialStep>()
    private var currentChild: Script? = null
    private var timer: Timer? = null

    /**
     * Add script to play next.
     */
    fun addStep(script: Script?) {
        addStepWithDelay(script)
    }

    /**
     * Add script to start after the specified delay.
     */
    fun addStepWithDelay(script: Script?, delay: Long = 0) {
        val step = SerialStep(script, delay)
        steps.add(step)
    }

    val stepCount: Int
        get() = steps.size

    private fun playCurrent() {
        val child = checkNotNull(currentChild)
        child.isPlay = isPlay
        child.onFinishSignal.add(childFinishListener)
        child.start()
    }

    private val childFinishListener = SerialChildFinishListener()

    private class SerialStep(val script: Script?, val delay: Long)

    private inner class SerialChildFinishListener : EventListener<ScriptEvent> {
        override fun onEvent(event: ScriptEvent?) {
            // A cancelled child cancels this script; currentChild is cleared first, so doCancel
            // does not cancel the child again.
            if (event!!.script.isCancelled) {
                currentChild?.onFinishSignal?.remove(this)
                currentChild = null
                cancel()
            } else {
                // A normal child finish that arrives after this script stopped is ignored.
                if (!isRunning) return
                startNextStep()
            }
        }
    }

    private fun startNextStep() {
        if (steps.size == 0) {
            finish()
            return
        }
        val step = steps.removeAt(0)
        currentChild = step.script
        val delay = step.delay
        // With no delay the child starts synchronously, so a child that finishes inside start()
        // moves on to the next step in the same call.
        if (delay == 0L) {
            playCurrent()
        } else {
            // One timer is created when first needed and reused for later delays until doFinish
            // stops and drops it.
            val t = timer ?: let {
                Timer(1000, 1).also {
                    timer = it
                }
            }
            t.onTick.add(timerTickListener)
            t.setDelay(delay)
            t.reset()
            t.start()
        }
    }

    private val timerTickListener = TimerTickListener()

    private inner class TimerTickListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val t = checkNotNull(timer)
            // The listener is removed on the first tick, so later ticks of the reused timer cannot
            // start the child again.
            t.onTick.remove(this)
            playCurrent()
        }
    }

    override fun doCancel() {
        val child = currentChild ?: return
        // The listener is removed before cancelling, so the child's finish signal does not reach
        // this script's cancel().
        child.onFinishSignal.remove(childFinishListener)
        currentChild = null
        child.cancel()
    }

    override fun doFinish() {
        timer?.let {
            it.stop()
            it.onTick.remove(timerTickListener)
            timer = null
        }
    }

    override fun doPlay(play: Boolean) {
        // The timer is paused too, so a pending delay does not run out while the script is paused.
        timer?.setPlay(play)
        currentChild?.isPlay = play
    }

    override fun doStart() {
        startNextStep()
    }
}
