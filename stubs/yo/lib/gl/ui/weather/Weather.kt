// Stand-in for the GL engine's weather UI and weather icon picker, which the stage creates.
package yo.lib.gl.ui.weather

class WeatherUi {
    fun dispose() {
    }
}

class WeatherIconPicker {
    fun dispose() {
    }
}
