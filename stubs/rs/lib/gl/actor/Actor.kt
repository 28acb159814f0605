// Stand-in for the GL engine's actors: a container around its content that moves along a heading,
// runs its scripts on the stage's ticker while on stage and leaves through exited().
package rs.lib.gl.actor

import app.script.Script
import lib.android.signal.Signal
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.Event

open class Actor(val content: DisplayObject) : Container() {
    /** 1 heads left, 2 heads right. */
    var direction = 2
    val directionSign get() = if (direction == 2) 1 else -1

    /** World units per second along the heading. */
    var vx = 0f
    var worldX = 0f
        set(v) {
            field = v
            setX(screenX)
        }
    var worldZ = 0f
        set(v) {
            field = v
            setX(screenX)
        }
    open var screenX: Float
        get() = worldX
        set(v) {
            worldX = v
        }
    var toDisposeOnExit = true

    @JvmField
    val onExit = Signal<Event>()
    private val scripts = ArrayList<Script>()

    init {
        addChild(content)
    }

    /** Size and hit area from the content's size at this scale, the origin at the bottom centre. */
    fun autoSizeAndHitArea() {
        val w = content.width * scale
        val h = content.height * scale
        setSize(w, h)
        hitArea = Rectangle(-w / 2, -h, w, h)
    }

    fun runScript(script: Script) {
        scripts.add(script)
        script.ticker = checkNotNull(stage).ticker
        script.start()
    }

    fun exited() {
        parent?.removeChild(this)
        onExit.dispatch(Event("exit"))
        if (toDisposeOnExit) dispose()
    }

    override fun doStageRemoved() {
        scripts.filter { it.isRunning }.forEach { it.cancel() }
        scripts.clear()
    }
}

open class ActorScript(val actor: Actor) : Script()

/** Moves the actor along its heading until it is half its width past [toX] (heading right) or [fromX]. */
class MoveActorScript(actor: Actor) : ActorScript(actor) {
    var fromX = 0f
    var toX = 0f

    override fun doTick(t: Long) {
        val sign = actor.directionSign
        actor.worldX += sign * actor.vx * t / 1000f
        if ((actor.screenX - if (sign > 0) toX else fromX) * sign > actor.width / 2) finish()
    }
}
