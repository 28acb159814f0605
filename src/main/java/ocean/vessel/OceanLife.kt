package ocean.vessel

import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.SpriteTree

/** The ocean's life: the motor vessel, sent across the sea again each time it has left. */
class OceanLife : LandscapePart() {
    /**
     * Sizes are in the tree's units; the light sits 10 left and 9 up from the vessel's origin.
     */
    val spriteTree = SpriteTree(Container().apply {
        addChild(Container().apply {
            name = "MotorVessel"
            setSize(32f, 10f)
            addChild(DisplayObject().apply { name = "body"; setSize(32f, 10f) })
            addChild(DisplayObject().apply { name = "light"; setSize(2f, 2f); setX(-10f); setY(-9f) })
        })
    })
    var vessel: MotorVesselActor? = null
        private set

    override fun doAttach() {
        val actor = MotorVesselActor(this)
        // One view height out, on the water below the middle of the view; it crosses in 20 s.
        actor.worldZ = view.height
        actor.setY(view.height * 0.75f)
        actor.vx = view.width / 10f
        // Sent in again on a later turn, once the run that ended has finished unwinding.
        actor.onExit.add { view.landscape.renderer.getThreadController().post { enter(actor) } }
        vessel = actor
        enter(actor)
    }

    private fun enter(actor: MotorVesselActor) {
        // An exit posted earlier can arrive after dispose; this stops the vessel from being sent
        // in again.
        if (isDisposed) return
        // Alternates between 1 and 2 on each entry; a starting value other than 2 gives 2 first.
        actor.direction = if (actor.direction == 2) 1 else 2
        // On stage first: its script queue must run before prepareEntry() adds the move.
        container.addChild(actor)
        actor.prepareEntry()
    }

    override fun doDispose() {
        // Null when the part was never attached.
        vessel?.let {
            container.removeChild(it)
            it.dispose()
        }
    }
}
