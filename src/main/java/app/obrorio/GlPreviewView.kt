package app.obrorio

import android.content.Context
import android.view.View

import lib.android.signal.Signal
import rs.lib.mp.event.Event
import rs.lib.mp.gl.render.GlRenderer
import yo.lib.gl.stage.AndroidYoStage

/**
 * The live sky's GL view. Its renderer holds an [AndroidYoStage], made on the renderer's thread
 * when the surface is created (here: when the view first gets a size) and sized as the view.
 */
class GlPreviewView(context: Context?) : View(checkNotNull(context)) {
    val renderer = GlRenderer(2)

    @JvmField
    val onSurfaceCreated = Signal<Event>()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        renderer.getThreadController().post {
            // created is read before the stage is made, so the signal goes out only for a size
            // change that makes a stage, not for later resizes.
            val created = renderer.stage == null
            val stage = renderer.stage ?: AndroidYoStage(renderer)
            stage.setSize(w.toFloat(), h.toFloat())
            if (created) onSurfaceCreated.dispatch(Event("surfaceCreated"))
        }
    }

    /**
     * Clearing the stage after disposing it lets the next size change make a new one and dispatch
     * onSurfaceCreated again.
     */
    fun dispose() {
        renderer.stage?.dispose()
        renderer.stage = null
    }
}
