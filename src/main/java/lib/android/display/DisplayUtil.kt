package lib.android.display

import android.content.Context

object DisplayUtil {
    /** The screen's width and height in pixels, in its current orientation. */
    @JvmStatic
    fun getScreenSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        // Width and height swap when the screen turns.
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
