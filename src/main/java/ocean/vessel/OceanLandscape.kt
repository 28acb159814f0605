/*
 * A landscape that renders its view to a half-scale texture and puts an ocean water layer beneath
 * the land content. A looping ambient sound plays with the play state and follows wind speed for
 * volume. doInit creates the view, the water layer and, only under the extended flag, an OceanLife
 * part. doAttach builds the sound and projector, and preloading loads a sound controller on a
 * worker thread alongside the water layer. doAfterAttach then configures and inserts the layer.
 * waterLayer is lateinit and set in doInit, so everything using it depends on doInit running
 * first.
 */
package ocean.vessel

import android.os.Build
import kotlin.math.abs
import landscape.context.LandscapeContext
import rs.lib.Projector
import rs.lib.android.sound.RsSoundManager
import rs.lib.audio.LoopSound
import rs.lib.mp.RsFlags
import rs.lib.mp.RsSystem
import rs.lib.mp.gl.render.GlRenderer
import rs.lib.mp.math.RsMath
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadTask
import rs.lib.task.TimedTask
import yo.lib.gl.effects.water.real.OceanSoundController
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.gl.stage.landscape.Landscape

class OceanLandscape : Landscape() {
    private var ambientSound: LoopSound? = null
    lateinit var waterLayer: WaterLayer

    private var oceanLifePart: OceanLife? = null

    private fun updateSound() {
        ambientSound?.setPlay(isPlay())
    }

    private fun updateVolume() {
        val speed = abs(context.windSpeed)
        // Wind speed 4..12 maps to 0.5..1 and is then scaled by 0.2, so wind 8 gives 0.75 * 0.2 =
        // 0.15; abs ignores wind direction.
        ambientSound?.setVolume(RsMath.map(speed, 4.0f, 12.0f, 0.5f, 1.0f) * 0.2f)
    }

    override fun doAfterAttach() {
        val screenTextureObject = checkNotNull(this.view.screenTextureObject)
        val container = this.landPart.container
        val layer = this.waterLayer
        layer.setScreenTextureObject(screenTextureObject)
        layer.setX(0.0f)
        layer.setY(0.0f)
        layer.setSize(width, height)
        val renderer = this.renderer as GlRenderer
        // Below Android 7.0 (API 24), SSS, beach, global foam, foam shadow and interactive water
        // are off, and interactive water also needs GL version 3 or higher.
        val fullEffects = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        layer.setShowSSS(fullEffects)
        layer.setShowBeach(fullEffects)
        layer.setShowDeepWater(false)
        layer.setShowLocalFoam(true)
        layer.setShowGlobalFoam(fullEffects)
        layer.setShowFoamShadow(fullEffects)
        layer.setShowInteractiveWater(fullEffects and (renderer.glVersion >= 3))
        // Index 0 places the water beneath every other child of the land container.
        container.addChildAt(layer, 0)
    }

    override fun doAttach() {
        ambientSound = LoopSound(context.soundManager as RsSoundManager, "ocean/ambient")
        setProjector(Projector())
        projector.setFocalLength(50.0f)
        // The camera sits at minus the view height on Z, with the ground at the view height.
        projector.setCameraZ(-this.height.toFloat())
        projector.setGroundY(this.height)
    }

    override fun doContributePreloadTask(parent: CompositeTask) {
        val preloadTask = CompositeTask()
        preloadTask.setName("OceanLandscape.preloadTask")
        preloadTask.add(ThreadTask(RsSystem.getThreadController(), SoundTaskFactory(context, this)))
        preloadTask.add(WaterLayerLoadTask(this.waterLayer))
        // Both loads run in one composite wrapped by a TimedTask with argument 2000.
        parent.add(TimedTask(2000L, preloadTask))
    }

    override fun doDispose() {
        // The water layer, the optional ocean life part and the sound are released before the base
        // disposal.
        this.waterLayer.dispose()
        this.oceanLifePart?.dispose()
        ambientSound?.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val oceanView = OceanLandscapeView(this)
        this.view = oceanView
        oceanView.setLandParallaxRadiusVector(0f, 0f)
        oceanView.setVectorScale(1.0f)
        oceanView.setRenderedToTexture(true)
        oceanView.setRenderedTextureScale(0.5f)
        waterLayer = WaterLayer(oceanView)
        if (RsFlags.isExtended) {
            oceanLifePart = OceanLife()
        }
        // The part joins landPart only when it was created.
        oceanLifePart?.let { this.landPart.add(it) }
    }

    override fun doLandscapeContextChange() {
        updateSound()
        updateVolume()
    }

    override fun doPlayChange(play: Boolean) {
        updateSound()
    }

    class SoundTaskFactory(private val context: LandscapeContext, private val owner: OceanLandscape) : TaskBuilder {
        override fun build(): Task {
            val soundManager = this.context.soundManager as RsSoundManager
            return OceanSoundController.LoadTask(this.context, soundManager).apply {
                onFinishCallbackFun = {
                    if (isSuccess) {
                        // The controller is attached only on success; after a failed load the
                        // layer keeps none.
                        owner.waterLayer.setSoundController(soundController)
                    }
                }
            }
        }
    }
}
