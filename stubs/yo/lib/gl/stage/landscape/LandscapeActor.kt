// Stand-in for the landscape engine's actor: an actor of a landscape view, placed on screen by the
// view's projector.
package yo.lib.gl.stage.landscape

import rs.lib.gl.actor.Actor
import rs.lib.mp.display.DisplayObject

open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    val context get() = landscapeView.context

    override var screenX: Float
        get() = worldX * landscapeView.projector.scaleAt(worldZ)
        set(v) {
            worldX = v / landscapeView.projector.scaleAt(worldZ)
        }
}
