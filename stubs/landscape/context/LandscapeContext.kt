// Stand-in for the landscape engine's context: what a landscape is shown with (renderer, moment,
// wind, sound) and the light worked out from the sun's height at the moment.
package landscape.context

import android.graphics.Color
import lib.android.signal.Signal
import rs.lib.android.sound.RsSoundManager
import rs.lib.audio.SoundPlayer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.render.Renderer
import yo.lib.mp.model.location.moment.MomentModel

class LandscapeContext(val renderer: Renderer, val momentModel: MomentModel, val soundManager: RsSoundManager?) {
    @JvmField
    val onChange = Signal<DeltaEvent>()

    val moment get() = momentModel.getMoment()
    val soundPlayer = soundManager?.let { SoundPlayer(it) }
    var windSpeed = 0f
    val lighting = Lighting()
    val lightModel = LightModel()

    init {
        updateLight()
    }

    /** Works the light out again after the moment, wind or sound changed, and tells the listeners. */
    fun invalidate() {
        val color = lighting.getColor()
        val on = lightModel.isLightOn
        updateLight()
        val light = color != lighting.getColor() || on != lightModel.isLightOn
        onChange.dispatch(DeltaEvent("change", LandscapeContextDelta(all = false, light = light)))
    }

    /** Colour multipliers r, g, b of the light; [z] (0 near, 1 far) is where the thing stands. */
    fun updateColorTransform(transform: FloatArray, z: Float) {
        val c = lighting.getColor()
        transform[0] = Color.red(c) / 255f
        transform[1] = Color.green(c) / 255f
        transform[2] = Color.blue(c) / 255f
    }

    private fun updateLight() {
        val elevation = momentModel.sunElevation().toFloat()
        lighting.color = when {
            elevation <= -8f -> NIGHT
            elevation < 0f -> mix(NIGHT, WARM, (elevation + 8f) / 8f)
            elevation < 12f -> mix(WARM, DAY, elevation / 12f)
            else -> DAY
        }
        // Lamps are on from civil twilight on.
        lightModel.isLightOn = elevation < -4f
    }

    private fun mix(a: Int, b: Int, f: Float): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt(),
    )

    private companion object {
        val NIGHT = Color.rgb(0x3a, 0x44, 0x58)
        val WARM = Color.rgb(0xff, 0xb0, 0x70)
        val DAY = Color.rgb(0xff, 0xff, 0xff)
    }
}

class LandscapeContextDelta(@JvmField val all: Boolean, @JvmField val light: Boolean)

class Lighting {
    internal var color = 0

    /** ARGB light colour: dark blue-grey at night, warm near sunrise and sunset, white by day. */
    fun getColor() = color
}

class LightModel {
    var isLightOn = false
        internal set
}
