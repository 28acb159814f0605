package yo.valdero.core.source

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipInputStream

/** A photo kept as the entry [entryName] (e.g. "photo.jpg") of a saved landscape's zip archive at [uri]. */
class FilePhotoSource(private val context: Context, val uri: Uri, val entryName: String) : PhotoSource() {
    override fun openStream(): InputStream {
        // openInputStream can return null; that case is turned into FileNotFoundException.
        val stream = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        val zip = ZipInputStream(stream)
        while (true) {
            val entry = zip.nextEntry
            if (entry == null) {
                // The archive stream is closed before throwing, so it is not left open.
                zip.close()
                throw FileNotFoundException("$uri has no $entryName")
            }
            // The returned stream is positioned at the entry and ends at the entry's end. Closing
            // it closes the archive stream too.
            if (entry.name == entryName) return zip
        }
    }
}
