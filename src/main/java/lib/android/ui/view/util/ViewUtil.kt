package lib.android.ui.view.util

import android.view.LayoutInflater
import android.view.View

object ViewUtil {
    /** Shown or hidden, keeping its place in the layout. */
    @JvmStatic
    fun setShown(view: View, shown: Boolean) {
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        view.visibility = if (shown) View.VISIBLE else View.INVISIBLE
    }

    /** Shown, or gone from the layout. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    @JvmStatic
    fun inflaterOf(view: View): LayoutInflater = LayoutInflater.from(view.context)
}
