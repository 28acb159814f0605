/*
 * Builds a wave data texture each frame by blending two neighbouring frames of a looping set of
 * loaded animation textures in a shader, drawn as a full-screen quad into a framebuffer. Call init
 * first, then recompileShaders before the first update, since update uses the shader.
 * loadAnimationData fills the frames through load callbacks that count down a shared counter, and
 * update binds frames only once it reaches zero. dispose releases the shader, frames and target
 * texture and resets the counter and compile flag.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20

import rs.lib.android.pixi.Texture

import kotlin.math.floor

import rs.lib.mp.pixi.Rect
import rs.lib.mp.Platform
import rs.lib.mp.gl.core.FrameBuffer
import rs.lib.mp.gl.core.Quad
import rs.lib.mp.gl.core.Shader
import rs.lib.mp.gl.core.WindOffset
import rs.lib.mp.gl.render.Renderer

class GeometricWaves {
    private lateinit var renderer: Renderer
    private val quad: Quad = Quad()

    private lateinit var fbo: FrameBuffer

    private lateinit var geoWavesShader: Shader
    private val geoWavesAnimation = arrayOfNulls<Texture>(NUM_GEO_TEXTURES)
    /**
     * Number of frames whose load callback has not yet run; isLoaded is true only at zero.
     */
    private var animationLoadCounter = NUM_GEO_TEXTURES
    private lateinit var geoWavesData: Texture
    private var isInitialized = false

    fun dispose() {
        renderer.pipeline.releaseShader(geoWavesShader)
        for (i in geoWavesAnimation.indices) {
            geoWavesAnimation[i]?.dispose()
            geoWavesAnimation[i] = null
        }
        geoWavesData.release()
        animationLoadCounter = NUM_GEO_TEXTURES
        isInitialized = false
    }

    val dataTexture: Texture
        get() = geoWavesData

    /**
     * Must run before recompileShaders, which reads renderer; the target texture is 256×256 (twice
     * the resolution per side).
     */
    fun init(renderer: Renderer, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo

        // Create texture.
        geoWavesData = Texture(renderer.textures, GEO_WAVE_RESOLUTION * 2, GEO_WAVE_RESOLUTION * 2, 4, 42, 0)
    }

    val isLoaded: Boolean
        get() = animationLoadCounter == 0

    fun loadAnimationData(renderer: Renderer, path: String) {
        // Resetting the counter makes isLoaded false until every frame of this load has arrived
        // again.
        animationLoadCounter = NUM_GEO_TEXTURES

        for (frame in 0 until NUM_GEO_TEXTURES) {
            renderer.textures.load(path + "/anim" + frame + ".png", 34) { texture: Texture ->
                // A frame loaded before is replaced, so its texture is released.
                geoWavesAnimation[frame]?.dispose()
                geoWavesAnimation[frame] = texture
                animationLoadCounter -= 1
            }
        }
    }

    fun recompileShaders(macros: Set<String>) {
        if (isInitialized) {
            geoWavesShader.recompile(macros)
        } else {
            // The first call compiles and keeps the shader; later calls recompile that same shader
            // with the new macros.
            geoWavesShader = renderer.pipeline.compileShader(Platform.getContext(), renderer, "water/shaders/geo_waves.glsl", macros)
            isInitialized = true
        }
    }

    /**
     * Update wave data texture.
     */
    fun update(params3: FloatArray, time: Float, windOffset: WindOffset) {
        // Example: time 0.51 gives 65.28, so frameA 1, frameB 2, fraction 0.28; at frame 63,
        // frameB wraps to 0.
        val frameFloat = time * GEO_WAVE_RESOLUTION
        val frameA = floor(frameFloat).toInt() % NUM_GEO_TEXTURES
        val frameB = (frameA + 1) % NUM_GEO_TEXTURES
        val frameFrac = frameFloat - floor(frameFloat)

        geoWavesShader.use()
        geoWavesShader.setFloat("geo_frame_time", frameFrac)
        geoWavesShader.setVector("params3", params3, 1)
        geoWavesShader.setVector("offset", windOffset.toArray(), 1)

        // Animation frames are bound only once all of them have been loaded
        if (isLoaded) {
            // The non-null assertions rely on each frame slot being filled once the counter has
            // reached zero.
            val texA = geoWavesAnimation[frameA]!!
            val texB = geoWavesAnimation[frameB]!!

            texA.bind(0)
            texB.bind(1)
        }

        // The quad spans clip space -1..1 with UVs 0..1, so the whole attached texture is
        // rewritten.
        fbo.setSize(geoWavesData.width, geoWavesData.height)
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)

        // With blending off, the shader output replaces the previous contents instead of mixing
        // with them.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        quad.draw(Rect(-1f, -1f, 2f, 2f), Rect(0f, 0f, 1f, 1f))

        fbo.unbind()

        // Mipmaps are requested after drawing because the base level has just changed.
        geoWavesData.requestMipmapsGeneration()
    }

    companion object {
        private const val GEO_WAVE_RESOLUTION = 128
        private const val NUM_GEO_TEXTURES = 64
    }
}
