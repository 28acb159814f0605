// Stand-in for the GL engine's weather UI and weather icon picker, which the stage creates.
package yo.lib.gl.ui.weather

class WeatherUi {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}

class WeatherIconPicker {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
