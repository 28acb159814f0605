package app.obrorio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.obrorio.util.EraserLog
import lib.android.ThreadController
import rs.lib.mp.task.Task
import yo.valdero.core.source.PhotoSource
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Makes the JPEG of a photo that is sent to the sky-mask server: its longer side at most [maxSize].
 * Reads off the main thread and finishes on it, with [bytes] null when the photo can't be read.
 */
class PhotoTask(private val source: PhotoSource, private val maxSize: Int) : Task() {
    var bytes: ByteArray? = null
        private set

    override fun doStart() {
        thread(name = "PhotoTask") {
            // Any failure ends the task normally with bytes null, not with an error.
            val result = try {
                read()
            } catch (e: Exception) {
                EraserLog.logException(e)
                null
            }
            ThreadController.instance.post {
                // A task already finished on the main thread (cancelled) is left as it is.
                if (!isFinished) {
                    bytes = result
                    done()
                }
            }
        }
    }

    private fun read(): ByteArray? {
        val data = source.openStream().use { it.readBytes() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        val longer = max(bounds.outWidth, bounds.outHeight)
        // An undecodable image leaves the bounds at -1, so it gives null here.
        if (longer <= 0) return null
        // Decode at the coarsest power-of-two step that keeps the longer side at least maxSize.
        var sample = 1
        // E.g. longer 4000, maxSize 1000: 4000/2 and 4000/4 are both >= 1000 and 4000/8 is not, so
        // sample is 4 and the decode is about 1000.
        while (longer / (sample * 2) >= maxSize) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, options) ?: return null
        // A scale of 1 or more keeps the decode, so a small photo is never enlarged. E.g. 1500
        // long with maxSize 1000 gives 0.667 and 1000.
        val scale = maxSize.toFloat() / max(decoded.width, decoded.height)
        val photo = if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
            decoded, (decoded.width * scale).roundToInt(), (decoded.height * scale).roundToInt(), true
        )
        val out = ByteArrayOutputStream()
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // Both bitmaps are recycled only after compress, which still reads them.
        if (photo !== decoded) photo.recycle()
        decoded.recycle()
        return out.toByteArray()
    }
}
