package yo.valdero.core.source

import java.io.InputStream

/** Where a photo's image file is read from. */
abstract class PhotoSource {
    /** Opens the photo's encoded image; the caller closes it. */
    abstract fun openStream(): InputStream
}
