/*
 * Walks the ocean scene through one session and prints its state at each step instead of
 * asserting. The steps are attach, preload, wind-driven ambient sound, three seconds of vessel
 * motion, and a touch that plays a sound followed by a drag. The swing and exit that follow come
 * next, then re-entry after idling and a D-pad key sent to the stage.
 */
package yo.app.start

import android.view.KeyEvent
import ocean.vessel.OceanScene
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.gl.ui.UiFocusManager
import rs.lib.mp.display.MotionEvent
import rs.lib.mp.display.Point

@RunWith(RobolectricTestRunner::class)
class OceanStart {
    @Test
    fun run() {
        val s = OceanScene()
        val water = s.landscape.waterLayer
        println("Attached: camera z ${s.landscape.projector.cameraZ}, water layer at index " +
            "${s.landscape.landPart.container.children.indexOf(water)}, effects ${water.effects}")
        val preload = s.landscape.preload()
        s.idle()
        println("Preload success=${preload.isSuccess}, sounds ${s.sound.loaded}, waves loaded=${water.waves.isLoaded}")
        s.context.windSpeed = 8f
        s.context.invalidate()
        val ambient = s.sound.loops.single()
        println("Ambient '${ambient.path}' playing=${ambient.isPlay} volume=${ambient.volume}")
        val v = s.vessel
        println("Vessel enters heading ${if (v.direction == 1) "left" else "right"} at x=${v.screenX}")
        s.tick(100, 30)
        println("After 3 s: x=${v.screenX}, wave quads drawn ${water.fbo.draws}")
        val p = v.localToGlobal(Point(0f, -10f), Point())
        // The touch point is 10 units above the vessel's origin, mapped to stage coordinates so
        // the stage can route it to the vessel; the next event is sent 20 units left of it.
        s.stage.handleMotion(MotionEvent(0, p.x, p.y))
        val radio = s.context.soundPlayer!!.played.single()
        println("Touch down: played '${radio.path}' pan=${radio.pan}")
        s.stage.handleMotion(MotionEvent(1, p.x - 20, p.y))
        // The exit listener is added before the remaining 21 ticks so it counts exits during the
        // swing.
        var exits = 0
        v.onExit.add { exits++ }
        s.tick(100, 10)
        println("Swinging: rotation=${v.content.rotation}, sunk by ${v.content.y}")
        s.tick(100, 11)
        println("After swing: exits=$exits, on stage=${v.stage != null}, rotation=${v.content.rotation}")
        s.idle()
        println("Sent in again: on stage=${v.stage != null}, heading ${if (v.direction == 1) "left" else "right"} at x=${v.screenX}")
        val handled = s.stage.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), 0)
        val focus = s.stage.uiManager.focus() as UiFocusManager
        println("Key: consumed=$handled, focus manager got ${focus.keys.size}")
    }
}
