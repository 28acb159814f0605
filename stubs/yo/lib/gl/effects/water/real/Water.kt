// Stand-in for the water engine around GeometricWaves (the app's own): the water layer keeps the
// effects shown, loads and compiles the waves and updates them on each tick of the stage; its load
// task finishes when all wave frames have arrived; the ocean's sounds load with their own task.
package yo.lib.gl.effects.water.real

import landscape.context.LandscapeContext
import rs.lib.android.pixi.Texture
import rs.lib.android.sound.RsSoundManager
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.Event
import rs.lib.mp.gl.core.FrameBuffer
import rs.lib.mp.gl.core.WindOffset
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.LandscapeView

class WaterLayer(val view: LandscapeView) : DisplayObject() {
    val waves = GeometricWaves()
    val fbo = FrameBuffer()

    /** Shader macros of the effects shown. */
    val effects = LinkedHashSet<String>()
    var soundController: OceanSoundController? = null
        private set
    private var started = false
    private var time = 0f
    private val windOffset = WindOffset()
    private val onTick: (Event) -> Unit = { tick() }

    fun setScreenTextureObject(texture: Texture) {
    }

    fun setSoundController(controller: OceanSoundController) {
        soundController = controller
    }

    fun setShowSSS(b: Boolean) = show("SSS", b)
    fun setShowBeach(b: Boolean) = show("BEACH", b)
    fun setShowDeepWater(b: Boolean) = show("DEEP_WATER", b)
    fun setShowLocalFoam(b: Boolean) = show("LOCAL_FOAM", b)
    fun setShowGlobalFoam(b: Boolean) = show("GLOBAL_FOAM", b)
    fun setShowFoamShadow(b: Boolean) = show("FOAM_SHADOW", b)
    fun setShowInteractiveWater(b: Boolean) = show("INTERACTIVE_WATER", b)

    private fun show(macro: String, b: Boolean) {
        if (b) effects.add(macro) else effects.remove(macro)
    }

    /** Starts loading the wave frames and compiles the shaders for the effects shown. */
    fun load() {
        val renderer = view.landscape.renderer
        waves.init(renderer, fbo)
        waves.loadAnimationData(renderer, "water/geo_waves")
        waves.recompileShaders(effects.toSet())
        started = true
    }

    private fun tick() {
        if (!started) return
        val dt = checkNotNull(stage).ticker.delta
        val wind = view.context.windSpeed
        // 16 s of ticks give one unit of wave time, 128 animation frames.
        time += dt / 16000f
        windOffset.x += wind * dt / 1000f
        waves.update(floatArrayOf(wind, 0f, 0f, 0f), time, windOffset)
    }

    override fun doStageAdded() {
        checkNotNull(stage).ticker.onTick.add(onTick)
    }

    override fun doStageRemoved() {
        checkNotNull(stage).ticker.onTick.remove(onTick)
    }

    override fun doDispose() {
        if (started) waves.dispose()
        started = false
    }
}

class WaterLayerLoadTask(private val layer: WaterLayer) : Task() {
    override fun doStart() {
        layer.load()
        check()
    }

    // The frames arrive on the renderer's thread; this looks again after those posted before it.
    private fun check() {
        if (!isRunning) return
        if (layer.waves.isLoaded) done() else layer.view.landscape.renderer.getThreadController().post { check() }
    }
}

class OceanSoundController(val context: LandscapeContext, val soundManager: RsSoundManager) {
    class LoadTask(private val context: LandscapeContext, private val soundManager: RsSoundManager) : Task() {
        lateinit var soundController: OceanSoundController

        override fun doRun() {
            listOf("ocean/ambient", "ocean/surf").forEach { soundManager.load(it) }
            soundController = OceanSoundController(context, soundManager)
        }
    }
}
