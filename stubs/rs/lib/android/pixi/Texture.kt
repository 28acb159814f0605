// Stand-in for the GL engine's textures: a texture keeps its size, source and mipmap request; the
// manager "loads" a file by handing a texture to the callback on the renderer's thread, and keeps
// which texture is bound to each unit.
package rs.lib.android.pixi

import rs.lib.mp.gl.render.Renderer

class Texture(
    val manager: TextureManager,
    val width: Int,
    val height: Int,
    channels: Int,
    flags: Int,
    data: Int,
    val path: String? = null,
) {
    var mipmapsRequested = false
        private set

    fun bind(unit: Int) {
        manager.bound[unit] = this
    }

    fun requestMipmapsGeneration() {
        mipmapsRequested = true
    }

    fun dispose() {
    }

    fun release() = dispose()
}

class TextureManager(private val renderer: Renderer) {
    val bound = HashMap<Int, Texture>()

    fun load(path: String, flags: Int, callback: (Texture) -> Unit) {
        renderer.getThreadController().post { callback(Texture(this, 0, 0, 4, flags, 0, path)) }
    }
}
