package lib.android.ui.view.util

import android.graphics.Rect
import android.view.WindowInsets

@Suppress("DEPRECATION")
object InsetsUtil {
    /** The system bars' insets (the API 29 form, which later versions keep). */
    fun getInsets(insets: WindowInsets): Rect =
        Rect(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)

    /**
     * Returns the insets with the system-window part used up, so views below do not apply it
     * again.
     */
    fun consume(insets: WindowInsets): WindowInsets = insets.consumeSystemWindowInsets()
}
