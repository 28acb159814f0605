package yo.valdero.core.source

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

/** A photo file at a content:// or file:// Uri. */
class UriPhotoSource(private val context: Context, val uri: Uri) : PhotoSource() {
    /**
     * A null from the resolver becomes FileNotFoundException, the same error as an unreadable
     * file.
     */
    override fun openStream(): InputStream =
        context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
}
