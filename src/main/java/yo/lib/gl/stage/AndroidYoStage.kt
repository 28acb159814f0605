/*
 * Android stage that supplies platform font and UI managers, lazily created weather UI objects,
 * and key handling. Key events go first to onKey listeners, then to the focus manager if no
 * listener consumed them.
 */
package yo.lib.gl.stage

import android.view.KeyEvent

import rs.lib.gl.ui.AndroidUiManager
import rs.lib.gl.ui.UiFocusManager
import rs.lib.platform.KeyEventData
import rs.lib.platform.font.AndroidFontManager

import yo.lib.mp.gl.stage.TexturesRepoHolder

import rs.lib.mp.ui.core.UiManager
import rs.lib.mp.pixi.StageRegistry
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.font.FontManager
import rs.lib.mp.gl.render.Renderer

import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.gl.ui.weather.WeatherUi

class AndroidYoStage(renderer: StageRenderer) : TexturesRepoHolder(renderer) {
    override fun doCreateFontManager(): FontManager {
        // The cast requires the stage renderer to be a Renderer.
        return AndroidFontManager(renderer as Renderer)
    }

    override fun doCreateUiManager(): UiManager {
        return AndroidUiManager(this)
    }

    val weatherUi: WeatherUi by lazy { WeatherUi() }

    val weatherIconPicker: WeatherIconPicker by lazy { WeatherIconPicker() }

    /**
     * Reading the lazy properties here creates them if they were never used before disposing them.
     */
    override fun doDispose() {
        weatherUi.dispose()
        weatherIconPicker.dispose()
        super.doDispose()
    }
    companion object {
        @JvmStatic
        val threadInstance: AndroidYoStage
            get() = StageRegistry.current as AndroidYoStage
    }

    fun onKeyEvent(event: KeyEvent, time: Long): Boolean {
        val e = KeyEventData(event, time)
        onKey.dispatch(e)
        // A listener marking the event consumed stops it from reaching the focused UI element.
        if (e.consumed) return true
        val focus = uiManager.focus() as UiFocusManager
        return focus.handleKey(e)
    }
}
