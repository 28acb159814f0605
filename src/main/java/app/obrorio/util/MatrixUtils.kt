package app.obrorio.util

import android.graphics.Matrix
import android.graphics.Rect

object MatrixUtils {
    /**
     * Sets [matrix] to turn a width x height image by [rotation] degrees (a multiple of 90) and
     * scale it, keeping its aspect ratio, to the largest size that fits in [rect], centred there.
     */
    @JvmStatic
    fun computeFitMatrix(width: Int, height: Int, rect: Rect, matrix: Matrix, rotation: Int) {
        // An odd number of quarter turns, negative ones included, swaps the sides: 100x50 turned
        // 90 fits as 50x100.
        val quarter = (rotation / 90) % 2 != 0
        val w = (if (quarter) height else width).toFloat()
        val h = (if (quarter) width else height).toFloat()
        matrix.setRotate(rotation.toFloat(), width / 2f, height / 2f)
        // The turned image's centre stays put; move its corner to the origin.
        matrix.postTranslate((w - width) / 2f, (h - height) / 2f)
        // The smaller ratio makes both sides fit. E.g. 50x100 in a 200x200 rect gives s = 2, and
        // the result is centred with 50 px on each side.
        val s = minOf(rect.width() / w, rect.height() / h)
        matrix.postScale(s, s)
        matrix.postTranslate(rect.left + (rect.width() - w * s) / 2f, rect.top + (rect.height() - h * s) / 2f)
    }
}
