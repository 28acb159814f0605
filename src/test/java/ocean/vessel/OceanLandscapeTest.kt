/*
 * Robolectric tests that use OceanScene to drive an ocean landscape through setup, preload, sound,
 * wind and disposal. They follow a vessel's crossing, its reaction to touches, its exit and
 * re-entry, and its light at night. Other tests check how the wave frames load and are bound, and
 * how key events go to stage listeners and then to focus. Timing comes from s.tick and s.idle, and
 * in the wave test from single looper tasks.
 */
package ocean.vessel

import android.os.Looper
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.gl.ui.UiFocusManager
import rs.lib.mp.display.Container
import rs.lib.mp.display.MotionEvent
import rs.lib.mp.display.Point

@RunWith(RobolectricTestRunner::class)
class OceanLandscapeTest {
    @Test
    fun oceanAttachesPreloadsPlaysWithTheWindAndReleases() {
        val s = OceanScene()
        val water = s.landscape.waterLayer
        assertEquals(-600f, s.landscape.projector.cameraZ)
        assertSame(water, s.landscape.landPart.container.children[0])
        // The full effect set is expected by default; with glVersion 2 the interactive water
        // effect is left out.
        assertEquals(setOf("SSS", "BEACH", "LOCAL_FOAM", "GLOBAL_FOAM", "FOAM_SHADOW", "INTERACTIVE_WATER"), water.effects)
        assertFalse("INTERACTIVE_WATER" in OceanScene(glVersion = 2).landscape.waterLayer.effects)
        val preload = s.landscape.preload()
        // Idling lets the preload finish before the waves and sound controller are checked.
        s.idle()
        assertTrue(preload.isSuccess && water.waves.isLoaded && water.soundController != null)
        val ambient = s.sound.loops.single()
        assertTrue(ambient.isPlay)
        // Pausing the landscape pauses its ambient loop.
        s.landscape.setPlay(false)
        assertFalse(ambient.isPlay)
        // A wind speed of -8 must set the ambient volume to 0.15 after invalidate.
        s.context.windSpeed = -8f
        s.context.invalidate()
        assertEquals(0.15f, ambient.volume, 1e-6f)
        // Disposing releases the shaders, life, vessel and all sound loops.
        s.landscape.dispose()
        assertTrue(s.renderer.pipeline.shaders.isEmpty() && s.life.isDisposed && s.vessel.isDisposed)
        assertTrue(s.sound.loops.isEmpty())
    }

    @Test
    fun vesselCrossesAnswersTouchesSwingsOnceAndFollowsTheLight() {
        val s = OceanScene()
        val v = s.vessel
        // The vessel enters with direction 1 past x 1000 and moves left over the ticks.
        assertEquals(1, v.direction)
        assertTrue(v.screenX > 1000f)
        s.tick(100, 30)
        assertTrue(v.screenX < 1000f)
        // The touch point is 10 units above the vessel's origin, turned into stage coordinates.
        val p = v.localToGlobal(Point(0f, -10f), Point())
        s.stage.handleMotion(MotionEvent(0, p.x, p.y))
        val radio = s.context.soundPlayer!!.played.single()
        assertEquals("yolib/police_radio", radio.path)
        // Pan follows screen position: at screenX 750, 750/500 - 1 = 0.5.
        assertEquals(v.screenX / 500f - 1, radio.pan, 1e-6f)
        var exits = 0
        v.onExit.add { exits++ }
        // Two more touches swing the vessel only once.
        s.stage.handleMotion(MotionEvent(1, p.x + 20, p.y))
        s.stage.handleMotion(MotionEvent(1, p.x + 20, p.y))
        s.tick(100, 10)
        assertTrue(v.content.rotation < 0 && v.content.y > 0)
        s.tick(100, 9)
        assertEquals(0, exits)
        // The exit fires within the last two ticks. It cancels the sink tween, resets rotation and
        // y, and removes the vessel from the stage.
        s.tick(100, 2)
        assertEquals(1, exits)
        assertTrue(v.sinkTween!!.isCancelled && v.content.y == 0f && v.content.rotation == 0f)
        assertNull(v.stage)
        // No second exit comes from ticking alone; the vessel returns only after s.idle, then with
        // direction 2, entering from below 0 and moving right.
        s.tick(100, 300)
        assertEquals(1, exits)
        s.idle()
        val x = v.screenX
        s.tick(100, 5)
        assertTrue(v.direction == 2 && x < 0 && v.screenX > x)
        s.tick(100, 250)
        assertEquals(2, exits)
        s.idle()
        val light = (v.content as Container).getChildByName("light")
        // The light's visibility follows the light model at both hours and ends hidden at hour 12.
        for (hour in listOf(0f, 12f)) {
            s.context.moment.setLocalRealHour(hour)
            s.context.momentModel.apply()
            s.context.invalidate()
            assertEquals(s.context.lightModel.isLightOn, light.isVisible)
        }
        assertFalse(light.isVisible)
    }

    @Test
    fun wavesLoadAllFramesThenBindTwoForTheTimeAndRenderIntoTheirTexture() {
        val s = OceanScene()
        val water = s.landscape.waterLayer
        s.landscape.preload()
        // 64 looper tasks leave the waves unloaded, and a tick before loading binds no texture;
        // one more task completes the load.
        repeat(64) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertFalse(water.waves.isLoaded)
        s.tick(1, 1)
        assertTrue(s.renderer.textures.bound.isEmpty())
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(water.waves.isLoaded)
        s.tick(999, 1)
        // After the tick, the two frames for that time are bound, and the wave data texture is the
        // framebuffer's render target.
        assertEquals("water/geo_waves/anim8.png", s.renderer.textures.bound[0]!!.path)
        assertEquals("water/geo_waves/anim9.png", s.renderer.textures.bound[1]!!.path)
        assertSame(water.waves.dataTexture, water.fbo.attachments[0])
        assertTrue(water.fbo.draws == 2 && water.waves.dataTexture.mipmapsRequested)
    }

    @Test
    fun keysGoToStageListenersFirstAndToFocusOnlyWhenNotConsumed() {
        val s = OceanScene()
        val focus = s.stage.uiManager.focus() as UiFocusManager
        var consume = true
        // A listener that sets consumed stops the key: onKeyEvent returns true and focus gets
        // nothing. Otherwise it returns false and focus gets the event.
        s.stage.onKey.add { it.consumed = consume }
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(s.stage.onKeyEvent(key, 0))
        assertTrue(focus.keys.isEmpty())
        consume = false
        assertFalse(s.stage.onKeyEvent(key, 0))
        assertSame(key, focus.keys.single().event)
    }
}
