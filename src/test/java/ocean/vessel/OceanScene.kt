/*
 * Assembles an ocean landscape on a 1000 by 600 stage for tests. A GL renderer feeds the stage,
 * and a context built from a location-backed moment model and the sound manager goes into a
 * LandscapeHost that fills the stage. The host selects the landscape, which is then set playing.
 * Tests reach the vessel through the land part's only child and advance time with idle and tick.
 */
package ocean.vessel

import android.os.Looper
import landscape.context.LandscapeContext
import org.robolectric.Shadows.shadowOf
import rs.lib.android.sound.RsSoundManager
import rs.lib.mp.RsFlags
import rs.lib.mp.gl.render.GlRenderer
import yo.lib.gl.stage.AndroidYoStage
import yo.lib.gl.stage.LandscapeHost
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationModel
import yo.lib.mp.model.location.moment.MomentModel

/** The engine's part for an ocean landscape: renderer, stage, context and host, the ocean attached. */
class OceanScene(glVersion: Int = 3) {
    val renderer = GlRenderer(glVersion)
    val stage = AndroidYoStage(renderer)
    val sound = RsSoundManager()
    val context: LandscapeContext
    val landscape = OceanLandscape()

    init {
        RsFlags.isExtended = true
        val location = LocationModel(LocationManager(), "ocean")
        location.selectLocation("2640729") {}
        context = LandscapeContext(renderer, MomentModel(location, "ocean"), sound)
        stage.setSize(1000f, 600f)
        val host = LandscapeHost(context)
        stage.addChild(host)
        host.setBounds(0f, 0f, 1000f, 600f)
        host.selectLandscape(landscape)
        landscape.setPlay(true)
    }

    val life get() = landscape.landPart.children.single() as OceanLife
    val vessel get() = life.vessel!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each repeat advances the stage ticker by ms, so tick(100, 30) moves it three seconds in
     * thirty steps.
     */
    fun tick(ms: Long, times: Int) = repeat(times) { stage.ticker.tick(ms) }
}
