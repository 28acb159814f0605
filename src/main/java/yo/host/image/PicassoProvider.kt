package yo.host.image

import com.squareup.picasso.Picasso
import rs.lib.mp.Platform

/** The app's one Picasso, built on the application context. */
object PicassoProvider {
    /**
     * Built on first use; later calls return the same one.
     */
    private var picasso: Picasso? = null

    @JvmStatic
    fun getPicasso(): Picasso = picasso ?: Picasso.Builder(Platform.getContext()).build().also { picasso = it }
}
