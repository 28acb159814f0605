/*
 * Gives a script its life cycle of start, tick, cancel and finish. start() marks the script
 * running, dispatches onStartSignal, calls the doStart hook and, if the script is still running,
 * listens to the ticker so each ticker tick passes its delta through tick() to the sub-script and
 * then to doTick. finish() stops listening, clears isRunning, runs doFinish and then notifies
 * onFinishCallback and onFinishSignal; cancel() runs doCancel before finish(), or notifies
 * directly if the script never started. Subclasses override the do* hooks, and runSubScript keeps
 * one nested script that is paused, ticked and cancelled along with this one.
 */
package app.script

import lib.android.Logger
import lib.android.signal.Signal
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Ticker

/**
 * The script is ticking only if it's "played".
 */
open class Script {

    /**
     * Records the call stack of the latest finish() call; it is set even when that call is
     * rejected.
     */
    var finishStack: Exception? = null

    /**
     * Is cancelled.
     */
    @JvmField
    var isCancelled = false

    @JvmField
    var isRunning = false

    /**
     * Stays true after the script finishes, which isComplete relies on.
     */
    var isStarted = false
        protected set

    @JvmField
    var onFinishCallback: FinishCallback? = null

    var constructionStack: Exception? = null

    /**
     * Assigning a lambda replaces onFinishCallback with a wrapper, assigning null clears it, and
     * assigning the same lambda again leaves the wrapper as it is.
     */
    var onFinishCallbackFun: ((Script) -> Unit)? = null
        set(value) {
            if (field == value) return
            field = value
            onFinishCallback = value?.let { LambdaFinishCallback(value) }
        }

    var startStack: Exception? = null

    @JvmField
    protected var subScript: Script? = null

    open var ticker: Ticker? = null
        set(value) {
            // finish() removes the listener from whatever ticker is current, so the ticker may not
            // change while the listener sits on it.
            if (isRunning) {
                Logger.error("Script is already running, skipped, script=${this}")
                return
            }
            field = value
        }

    @JvmField
    var onStartSignal = Signal<ScriptEvent>()
    @JvmField
    var onFinishSignal = Signal<ScriptEvent>()

    /**
     * If true, it's ticking
     */
    open var isPlay: Boolean = true
        set(v) {
            // Returns early on an equal value, so doPlay and the sub-script only see real changes.
            if (field == v) return
            field = v
            subScript?.isPlay = v
            doPlay(v)
        }
    /**
     * Event dispatched by the start and finish signals
     */
    private val tempFinishEvent = ScriptEvent(this, "finish")

    var uin = (ourCounter++)

    /**
     * Start the script
     */
    open fun start() {
        startStack = Exception()
        // Restarting a running script cancels it first, so the previous run finishes and
        // dispatches its finish signal before isCancelled is reset below.
        if (isRunning) {
            Logger.stackTrace("Script is already running, cancelled.")
            cancel()
        }
        isStarted = true
        isCancelled = false
        isRunning = true
        onStartSignal.dispatch(tempFinishEvent)
        doStart()
        // The ticker listener is added after doStart, and only if the script did not finish inside
        // it.
        if (isRunning) ticker?.onTick?.add(onTickerTick)
    }

    private val onTickerTick = TickerListener()

    /**
     * Update the script
     */
    fun tick(t: Long) {
        // A paused script ignores the tick completely, sub-script included.
        if (!isPlay) return
        subScript?.tick(t)
        doTick(t)
    }

    /**
     * Cancel the script
     */
    fun cancel() {
        if (isCancelled) {
            Logger.error("Script.cancel(), already cancelled, this=${this}")
            return
        }
        // A script that never started is not running, so finish() would reject it; it is marked
        // cancelled and notified here without doFinish.
        if (!isStarted) {
            isCancelled = true
            onFinishCallback?.onEvent(this)
            onFinishSignal.dispatch(tempFinishEvent)
        } else {
            // Cancelling a script that has already finished does nothing and leaves isCancelled
            // false, so isComplete stays true.
            if (!isRunning) return
            isCancelled = true
            if (subScript?.isRunning == true) {
                subScript?.cancel()
            }
            doCancel()
            // doCancel may already have finished the script, in which case finish() is not called
            // a second time.
            if (!isRunning) return
            finish()
        }
    }

    /**
     * Start implementation
     */
    protected open fun doStart() {
    }

    /**
     * Tick implementation
     */
    protected open fun doTick(t: Long) {
    }

    /**
     * Finalize implementation
     */
    protected open fun doFinish() {
    }

    /**
     * Cancel implementation
     */
    protected open fun doCancel() {
    }

    /**
     * Play/pause implementation
     */
    protected open fun doPlay(play: Boolean) {
    }

    protected open fun finish() {
        // The ticker listener is removed before the running check, so even a rejected call
        // unsubscribes.
        ticker?.onTick?.remove(onTickerTick)
        finishStack = Exception()
        if (!isRunning) {
            Logger.error("Script.finish(), unexpected call, the script is not running")
            return
        }
        // Cleared before the hooks run, so listeners that check isRunning or call start() see a
        // finished script.
        isRunning = false
        doFinish()
        onFinishCallback?.onEvent(this)
        onFinishSignal.dispatch(tempFinishEvent)
    }

    @JvmOverloads
    protected fun runSubScript(script: Script?, finishCallback: FinishCallback? = null) {
        if (script == null) {
            Logger.error("Script.runSubScript(), script missing")
            return
        }
        // Cancelling the previous sub-script triggers its finish listener, which clears subScript
        // only if it still points at that script.
        subScript?.cancel()
        subScript = script
        subScript!!.onFinishSignal.addOnce(SubScriptFinishListener(script, this, finishCallback))
        subScript!!.start()
        // If the script finishes synchronously inside start(), its finish listener has already set
        // subScript to null, so the play state is not copied.
        if (subScript == null) return
        script.isPlay = isPlay
    }

    /**
     * If true, then the script is completed.
     * Completed means that it's started and not cancelled.
     */
    fun isComplete(): Boolean {
        // For example, a script that finished normally gives true, while a cancelled one or one
        // that never started gives false.
        return isStarted && !isCancelled
    }

    class ScriptEvent(@JvmField var script: Script, type: String) : Event(type)

    fun interface FinishCallback {
        fun onEvent(script: Script)
    }

    /**
     * Finish callback that calls the given function.
     */
    class LambdaFinishCallback(private val callback: ((Script) -> Unit)) : FinishCallback {
        override fun onEvent(script: Script) {
            callback(script)
        }
    }

    private inner class TickerListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The ticker cannot be replaced while the script runs, so this reads the delta of the
            // ticker that the listener was added to.
            tick(checkNotNull(ticker).delta)
        }
    }

    class SubScriptFinishListener(
        private val target: Script,
        private val parent: Script,
        private val finishCallback: FinishCallback?
    ) : EventListener<ScriptEvent> {
        override fun onEvent(event: ScriptEvent?) {
            // Prevents an old sub-script that finishes late from clearing a newer one.
            if (target == parent.subScript) {
                parent.subScript = null
            }
            if (finishCallback != null) {
                // The callback runs only when the target finished without being cancelled.
                if (!target.isCancelled) {
                    finishCallback.onEvent(target)
                }
            }
        }
    }

    companion object {
        private var ourCounter = 0f
    }

    init {
        constructionStack = Exception()
    }
}
