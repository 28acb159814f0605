package ui.display

import rs.lib.mp.Platform

object ScreenInfo {
    /** The screen's shorter side in pixels. */
    @JvmStatic
    fun getScreenSize(): Int {
        val metrics = Platform.getContext().resources.displayMetrics
        // The shorter side, so the value is the same in either orientation.
        return minOf(metrics.widthPixels, metrics.heightPixels)
    }
}
