// Stand-in for the GL display engine's stage renderer, stage registry and rectangle.
package rs.lib.mp.pixi

import lib.android.ThreadController
import yo.lib.mp.gl.stage.TexturesRepoHolder

/** Renders a stage on its GL thread, run by [threadController]. */
abstract class StageRenderer(private val threadController: ThreadController) {
    /** Set by the stage made for this renderer. */
    var stage: TexturesRepoHolder? = null

    fun getThreadController(): ThreadController = threadController
}

object StageRegistry {
    /** The stage created last. */
    @Volatile
    var current: TexturesRepoHolder? = null
}

class Rect(@JvmField var x: Float, @JvmField var y: Float, @JvmField var width: Float, @JvmField var height: Float)
