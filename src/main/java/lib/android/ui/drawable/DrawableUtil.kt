package lib.android.ui.drawable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtil {
    /** A copy of the drawable tinted with [color]; the shared resource drawable keeps its own colour. */
    @JvmStatic
    fun getTintedDrawable(context: Context, res: Int, color: Int): Drawable {
        // mutate() gives this drawable its own state, so the tint does not reach other drawables
        // from the same resource.
        val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, res)!!.mutate())
        DrawableCompat.setTint(drawable, color)
        return drawable
    }
}
