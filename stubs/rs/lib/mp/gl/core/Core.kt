// Stand-in for the GL engine's shader, frame buffer, quad and wind offset: they keep what is set
// (uniforms, macros, size, attachments, draws); no GL call is made.
package rs.lib.mp.gl.core

import rs.lib.android.pixi.Texture
import rs.lib.mp.pixi.Rect

class Shader(val path: String, var macros: Set<String>) {
    val uniforms = HashMap<String, Any>()

    fun use() {
    }

    fun setFloat(name: String, value: Float) {
        uniforms[name] = value
    }

    fun setVector(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value.copyOf()
    }

    fun recompile(macros: Set<String>) {
        this.macros = macros
    }
}

class FrameBuffer {
    var width = 0
    var height = 0
    val attachments = HashMap<Int, Texture>()

    /** Quads drawn while this buffer was bound. */
    var draws = 0

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun attachTexture(index: Int, texture: Texture, ownsMipmaps: Boolean) {
        attachments[index] = texture
    }

    fun bind() {
        bound = this
    }

    fun unbind() {
        if (bound === this) bound = null
    }

    companion object {
        var bound: FrameBuffer? = null
    }
}

class Quad {
    fun draw(target: Rect, source: Rect) {
        FrameBuffer.bound?.let { it.draws++ }
    }
}

class WindOffset(var x: Float = 0f, var y: Float = 0f) {
    fun toArray() = floatArrayOf(x, y)
}
