// Stand-in for the GL engine's textures: a texture keeps its size, format, source and state; the
// manager "loads" a file by handing a texture to the callback on the renderer's thread, and keeps
// which texture is bound to each unit.
package rs.lib.android.pixi

import rs.lib.mp.gl.render.Renderer

class Texture(
    val manager: TextureManager,
    val width: Int,
    val height: Int,
    val channels: Int,
    val flags: Int,
    val data: Int,
    val path: String? = null,
) {
    var isDisposed = false
        private set
    var mipmapsRequested = false
        private set

    fun bind(unit: Int) {
        manager.bound[unit] = this
    }

    fun requestMipmapsGeneration() {
        mipmapsRequested = true
    }

    fun dispose() {
        isDisposed = true
    }

    fun release() = dispose()
}

class TextureManager(private val renderer: Renderer) {
    val bound = HashMap<Int, Texture>()

    fun load(path: String, flags: Int, callback: (Texture) -> Unit) {
        renderer.getThreadController().post { callback(Texture(this, 0, 0, 4, flags, 0, path)) }
    }
}
