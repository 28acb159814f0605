package app.script

import rs.lib.mp.event.EventListener

/**
 * All parallel script's children are playing all at once.
 * The parallel script is finished when all children scripts finished.
 */
open class ParallelScript : Script() {
    private var keepAlive = false
    private val children = ArrayList<Script>()
    private var starting = false

    /**
     * during child script finish, the child is removed from the children list
     */
    private val childFinishListener = ParallelChildFinishListener()

    /**
     * Add child script.
     */
    fun addChild(child: Script) {
        children.add(child)
        child.onFinishSignal.add(childFinishListener)
        // A child is started here only while this script runs (doStart starts the others); one
        // that is already running is not restarted, so it only joins the set.
        if (isRunning && !child.isRunning) {
            child.start()
        }
        // Set after start so the child takes this script's current play state instead of its own
        // default.
        child.isPlay = isPlay
    }

    fun isKeepAlive(): Boolean {
        return keepAlive
    }

    /**
     * If true, then the parallel script is not finished when all its children are finished.
     */
    fun setKeepAlive(v: Boolean) {
        keepAlive = v
    }

    override fun doCancel() {
        // A cancelled child is removed from children by its finish listener, so a copy is walked.
        for (child in children.toList()) {
            child.cancel()
        }
    }

    override fun doPlay(play: Boolean) {
        val n = children.size
        for (i in 0 until n) {
            children[i].isPlay = play
        }
    }

    override fun doStart() {
        // Keeps the finish listener from finishing this script while early children finish
        // synchronously inside start().
        starting = true
        // A child that finishes inside start() is removed from children, so a copy is walked.
        val started = children.toList()
        val n = started.size
        // With no children and no keep-alive the script finishes at once, before any tick.
        if (n == 0 && !keepAlive) {
            finish()
        }
        for (i in 0 until n) {
            val script = started[i]
            if (i == n - 1) {
                // disable this flag when starting the last child
                starting = false
            }
            // Children added through addChild already carry this listener, so the signal may hold
            // it twice for such a child.
            script.onFinishSignal.add(childFinishListener)
            script.start()
        }
    }

    override fun doTick(t: Long) {
        // A child can finish during tick and be removed, so a copy is walked and every child that
        // is still running gets this tick.
        for (child in children.toList()) {
            if (child.isRunning) {
                child.tick(t)
            }
        }
    }

    private inner class ParallelChildFinishListener : EventListener<ScriptEvent> {
        override fun onEvent(event: ScriptEvent?) {
            val child = event!!.script
            // The child is removed even after this script stops running, so later ticks and
            // cancels skip it.
            child.onFinishSignal.remove(this)
            val index = children.indexOf(child)
            children.removeAt(index)

            if (!isRunning) return

            // A child finishing while the last one is still being started does not end the script,
            // because starting is cleared only for the last child.
            if (children.size == 0 && !starting && !isKeepAlive()) {
                finish()
            }
        }
    }
}
