// Stand-in for the GL renderer (the app's GL engine): it keeps its textures, shaders and GL
// version; nothing is drawn.
package rs.lib.mp.gl.render

import android.content.Context
import android.os.Handler
import android.os.Looper
import lib.android.ThreadController
import rs.lib.android.pixi.TextureManager
import rs.lib.mp.gl.core.Shader
import rs.lib.mp.pixi.StageRenderer

abstract class Renderer(threadController: ThreadController) : StageRenderer(threadController) {
    val textures = TextureManager(this)
    val pipeline = Pipeline()
}

/** The GL thread is the main thread here, with a controller of its own (the view disposes it). */
class GlRenderer(
    val glVersion: Int,
    threadController: ThreadController = ThreadController(Handler(Looper.getMainLooper())),
) : Renderer(threadController)

/** Compiles shaders and keeps the ones in use. */
class Pipeline {
    val shaders = ArrayList<Shader>()

    fun compileShader(context: Context, renderer: Renderer, path: String, macros: Set<String>): Shader =
        Shader(path, macros).also { shaders.add(it) }

    fun releaseShader(shader: Shader) {
        shaders.remove(shader)
    }
}
