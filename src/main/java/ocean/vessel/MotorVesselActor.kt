/*
 * An interactive landscape actor for a vessel sprite that, once entered, is moved across the view
 * width by a queued move script. Touching it plays a radio sound, and releasing it starts a swing
 * that tips and lowers the hull, then cancels the move and exits. Both scripts run through one
 * tweenQueue, which starts when the actor is added to the stage. The light sprite and body colour
 * are refreshed on stage add and on landscape context changes. The signalled flag blocks a second
 * swing until the current one finishes or is cancelled.
 */
package ocean.vessel

import kotlin.math.PI
import landscape.context.LandscapeContextDelta
import rs.lib.gl.actor.Actor
import rs.lib.gl.actor.ActorScript
import rs.lib.gl.actor.MoveActorScript
import rs.lib.mp.display.Container
import rs.lib.mp.display.MotionEvent
import rs.lib.mp.display.Point
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.DeltaEvent
import app.script.Script
import rs.lib.script.ScriptQueue
import yo.lib.gl.stage.landscape.LandscapeActor

class MotorVesselActor(oceanLife: OceanLife) :
    LandscapeActor(oceanLife.view, checkNotNull(oceanLife.spriteTree.findSprite("MotorVessel"))) {
    /**
     * Set on touch up and cleared in onFinish, so only one swing is queued at a time.
     */
    var signalled = false
    /**
     * Kept so a finished swing can cancel the crossing move.
     */
    var sinkTween: MoveActorScript? = null
        private set
    private val bodySprite = (content as Container).getChildByName("body")
    private val lightSprite = (content as Container).getChildByName("light")
    val tweenQueue = ScriptQueue()

    init {
        scale = 4f
        autoSizeAndHitArea()
        setInteractive(true)

        // The clip spans x from -width/2 to width/2 and y from -height to 0, so content that
        // SwingAnimation moves downward is cut off past y 0.
        clipRect = Rectangle(-this.width / 2, -this.height, this.width, this.height)
        toDisposeOnExit = false
    }

    private fun startSwing(side: Int) {
        val swing = SwingAnimation(this, side)
        // onFinish clears signalled and, unless the swing was cancelled, ends the crossing.
        swing.onFinishCallbackFun = { script -> onFinish(script) }
        this.tweenQueue.add(swing)
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // Context events must carry a LandscapeContextDelta; a null event or another delta type
        // throws here.
        val delta = checkNotNull(e).delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    private fun updateLight() {
        this.lightSprite.setVisible(context.lightModel.isLightOn)
        val colorTransform = this.bodySprite.requestColorTransform()
        // Depth is normalised by the projector's maxZ, for example worldZ 300 with maxZ 600 gives
        // 0.5.
        val z = worldZ / this.landscapeView.projector.maxZ
        context.updateColorTransform(colorTransform, z)
        this.bodySprite.applyColorTransform()
    }

    fun startSink() {
        val moveScript = MoveActorScript(this)
        moveScript.fromX = 0f
        moveScript.toX = this.landscapeView.width
        // ExitCallback calls exited only if this move was not cancelled, so a swing that cancels
        // it does not exit twice.
        moveScript.onFinishCallbackFun = ExitCallback(moveScript, this)
        tweenQueue.add(moveScript)
        this.sinkTween = moveScript
    }

    // Touch down plays the radio; touch up starts a swing to the side given by the touch position.
    override fun doMotion(e: MotionEvent) {
        super.doMotion(e)
        e.consumed = true
        when (e.action) {
            0 -> {
                val soundPlayer = checkNotNull(this.landscapeView.context.soundPlayer)
                // Pan maps screen x to -1..1: x 0 gives -1, half width gives 0, full width gives
                // 1.
                soundPlayer.play("yolib/police_radio", 0.2f, (screenX / this.landscapeView.width * 2) - 1)
            }

            1 -> {
                if (!this.signalled) {
                    this.signalled = true
                    val point = Point()
                    // The local origin converted to global coordinates is compared with the touch
                    // x: a touch left of it gives side 1, otherwise side 2.
                    localToGlobal(point, point)
                    startSwing(if (e.x < point.x) 1 else 2)
                }
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
        // Bound references to the same function and receiver are equal, so the remove in
        // doStageRemoved detaches this listener.
        context.onChange.add(::onLandscapeContextChange)
        runScript(this.tweenQueue)
    }

    override fun doStageRemoved() {
        context.onChange.remove(::onLandscapeContextChange)
        super.doStageRemoved()
    }

    /**
     * Places the actor at the screen edge for direction 2 or 1 and shifts worldX by half its width
     * before queuing the move.
     */
    fun prepareEntry() {
        if (direction == 2) {
            screenX = 0f
            worldX -= this.width / 2
        }
        if (direction == 1) {
            screenX = this.landscapeView.width
            worldX += this.width / 2
        }
        startSink()
    }

    private class ExitCallback(private val tween: MoveActorScript, private val actor: MotorVesselActor) : (Script) -> Unit {
        override fun invoke(script: Script) {
            if (!tween.isCancelled) {
                actor.exited()
            }
        }
    }

    // Tips the hull over while lowering it, until the angle passes PI (about 2 seconds).
    class SwingAnimation(actor: Actor, private val side: Int) : ActorScript(actor) {
        private var angle: Float = 0f

        override fun doTick(dt: Long) {
            // Angle grows by PI every 2000 ms, while y drops by half the height over the same
            // span.
            this.angle += (dt * PI / 2000.0).toFloat()
            this.actor.content.setY(this.actor.content.getY() + ((dt * this.actor.height) * 0.5 / 2000.0).toFloat())
            val content = this.actor.content
            val angleSquared = this.angle * this.angle
            val directionSign = this.actor.directionSign
            // Rotation is angle squared over PI, so it starts slowly: at angle PI/2 it is PI/4,
            // and at PI it is PI; side and directionSign set the sign.
            content.setRotation((angleSquared / PI).toFloat() * (if (side == 2) 1 else -1) * directionSign)
            if (this.angle > PI) {
                finish()
            }
        }
    }

    private fun onFinish(script: Script) {
        this.signalled = false
        // A cancelled swing only clears signalled and leaves the offset and rotation as they are.
        if (script.isCancelled) {
            return
        }
        // Restores the content pose because the actor is not disposed on exit, then cancels the
        // move before calling exited.
        this.content.setY(0f)
        this.content.setRotation(0f)
        sinkTween?.cancel()
        exited()
    }
}
