package yo.lib.utils

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Blurs the alpha of sky masks: three box passes each way, close to a gaussian blur. */
class BlurUtil(context: Context?) {
    private var buffer = IntArray(0)

    /**
     * A new mask of [mask]'s size whose alpha is blurred by [radius] pixels of a copy scaled by
     * [scale] (0 < scale <= 1; other values blur at full size), so a smaller scale blurs wider
     * for the same work. The colour is black; [mask] is not changed.
     */
    fun blurWithSampling(mask: Bitmap, radius: Float, scale: Float): Bitmap {
        val s = if (scale > 0f && scale < 1f) scale else 1f
        val w = max(1, (mask.width * s).roundToInt())
        val h = max(1, (mask.height * s).roundToInt())
        val sampled = if (s < 1f) Bitmap.createScaledBitmap(mask, w, h, true) else mask
        val n = w * h
        // buffer holds two planes, a[0, n) and a[n, 2n). It only grows, and it is reused from one
        // call to the next until dispose.
        if (buffer.size < 2 * n) buffer = IntArray(2 * n)
        val px = IntArray(n)
        sampled.getPixels(px, 0, w, 0, 0, w, h)
        if (sampled !== mask) sampled.recycle()
        val a = buffer
        // Only the alpha is kept, as 0..255. The colour channels are dropped, which is why the
        // result is black.
        for (i in 0 until n) a[i] = px[i] ushr 24
        val r = max(1, radius.roundToInt())
        // Each round blurs rows from the first plane into the second, then columns back into the
        // first. After three rounds the result is in a[0, n).
        repeat(3) {
            box(a, 0, n, w, h, r, true)
            box(a, n, 0, w, h, r, false)
        }
        for (i in 0 until n) px[i] = a[i] shl 24
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(px, 0, w, 0, 0, w, h)
        // When nothing was scaled down, the blurred copy is returned at its own size.
        if (w == mask.width && h == mask.height) return result
        val full = Bitmap.createScaledBitmap(result, mask.width, mask.height, true)
        result.recycle()
        return full
    }

    /** One box pass along rows (or columns) from a[from..] to a[to..], edges clamped. */
    private fun box(a: IntArray, from: Int, to: Int, w: Int, h: Int, r: Int, rows: Boolean) {
        val len = if (rows) w else h
        val step = if (rows) 1 else w
        for (line in 0 until (if (rows) h else w)) {
            val base = if (rows) line * w else line
            var sum = 0
            // The window starts centred on pixel 0, with indexes clamped to the line. With r = 2
            // it sums a[0] three times, plus a[1] and a[2].
            for (i in -r..r) sum += a[from + base + i.coerceIn(0, len - 1) * step]
            for (i in 0 until len) {
                // Integer division truncates, so values stay within 0..255.
                a[to + base + i * step] = sum / (2 * r + 1)
                // This slides the window by one: it adds the next pixel and drops the oldest, both
                // clamped to the line's ends.
                sum += a[from + base + min(i + r + 1, len - 1) * step] - a[from + base + max(i - r, 0) * step]
            }
        }
    }

    fun dispose() {
        buffer = IntArray(0)
    }
}
