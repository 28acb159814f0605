/*
 * Lets the user pan or resize a crop frame over the photo and writes it to the photo data. The
 * owning screen attaches a CropView and passes the photo through setPhoto. It toggles editing and
 * controls, and calls applyCrop to store the frame. release and onDestroyView drop the photo and
 * the view. The frame stays in photo pixels and is mapped to view pixels through one fit matrix.
 */
package app.valdero.choice

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import app.obrorio.util.MatrixUtils
import yo.app.R
import yo.valdero.core.PhotoData

/**
 * Pan and crop: a frame over the photo that a finger moves, or resizes by an edge. The frame is
 * kept in the photo data's cropInfo, in photo pixels (left, top, right, bottom).
 */
class CropController(fragment: Fragment) {
    private var view: CropView? = null
    private var photoData: PhotoData? = null
    private var animated = true
    /**
     * The frame as setPhoto found it; hasChanges compares against it with RectF equality.
     */
    private val initial = RectF()

    fun setAnimated(animated: Boolean) {
        this.animated = animated
    }

    fun attach(container: ViewGroup) {
        val v = CropView(container.context)
        container.findViewById<ViewGroup>(R.id.crop_frame).addView(v)
        view = v
    }

    fun setPhoto(photoData: PhotoData, photo: Bitmap?) {
        this.photoData = photoData
        // Before attach only the photo data is kept, and applyCrop still needs a view.
        val v = view ?: return
        v.photo = photo
        val info = photoData.cropInfo
        // A saved cropInfo wins; otherwise the frame covers the whole photo, and with neither it
        // keeps its last value.
        if (info != null) {
            v.crop.set(info.getFloat(LEFT), info.getFloat(TOP), info.getFloat(RIGHT), info.getFloat(BOTTOM))
        } else if (photo != null) {
            v.crop.set(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        }
        initial.set(v.crop)
        v.requestLayout()
        v.invalidate()
    }

    fun setEditable(editable: Boolean) {
        view?.editable = editable
    }

    fun setControlsVisible(visible: Boolean) {
        val v = view ?: return
        v.controlsVisible = visible
        // Fades in only when showing controls with animation on; hiding is immediate.
        if (animated && visible) {
            v.alpha = 0f
            v.animate().alpha(1f)
        }
        v.invalidate()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        view?.requestLayout()
    }

    fun getMenuResId(): Int = R.menu.sky_eraser_accept

    fun hasChanges(): Boolean = view?.let { it.crop != initial } ?: false

    /** Keeps the frame in the photo data's cropInfo. */
    fun applyCrop() {
        val data = photoData ?: return
        val crop = view?.crop ?: return
        data.cropInfo = Bundle().apply {
            putFloat(LEFT, crop.left)
            putFloat(TOP, crop.top)
            putFloat(RIGHT, crop.right)
            putFloat(BOTTOM, crop.bottom)
        }
    }

    fun release() {
        // The view stays attached, but draws nothing and ignores touches until setPhoto again.
        view?.photo = null
        photoData = null
    }

    fun onDestroyView() {
        view = null
    }

    class CropView(context: Context) : View(context) {
        var photo: Bitmap? = null
        /** The frame, in photo pixels. */
        val crop = RectF()
        var editable = false
        var controlsVisible = false
        private val toView = Matrix()
        private val shade = Paint().apply { color = 0x99000000.toInt() }
        private val frame = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2 * resources.displayMetrics.density
        }
        private val edgePx = 24 * resources.displayMetrics.density
        private var edges = 0
        private var lastX = 0f
        private var lastY = 0f

        /**
         * Recomputed on each draw and touch, so a resized view maps at once; rotation 0, fitted
         * and centred.
         */
        private fun fit(p: Bitmap) = MatrixUtils.computeFitMatrix(p.width, p.height, Rect(0, 0, width, height), toView, 0)

        override fun onDraw(canvas: Canvas) {
            val p = photo ?: return
            fit(p)
            canvas.drawBitmap(p, toView, null)
            if (!controlsVisible) return
            val r = RectF(crop).also { toView.mapRect(it) }
            val all = RectF(0f, 0f, p.width.toFloat(), p.height.toFloat()).also { toView.mapRect(it) }
            // Four shade bands: above and below the frame across the photo, then left and right
            // between its top and bottom.
            canvas.drawRect(all.left, all.top, all.right, r.top, shade)
            canvas.drawRect(all.left, r.bottom, all.right, all.bottom, shade)
            canvas.drawRect(all.left, r.top, r.left, r.bottom, shade)
            canvas.drawRect(r.right, r.top, all.right, r.bottom, shade)
            canvas.drawRect(r, frame)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val p = photo
            // Returning false lets touches through when not editable or with no photo.
            if (!editable || p == null) return false
            fit(p)
            val r = RectF(crop).also { toView.mapRect(it) }
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Near an edge the edge moves (crop); elsewhere the whole frame moves (pan).
                edges = 0
                // Bits 1, 2, 4 and 8 are left, right, top and bottom within 24 dp; near a corner
                // two bits are set, moving both edges.
                if (Math.abs(event.x - r.left) < edgePx) edges = edges or 1
                if (Math.abs(event.x - r.right) < edgePx) edges = edges or 2
                if (Math.abs(event.y - r.top) < edgePx) edges = edges or 4
                if (Math.abs(event.y - r.bottom) < edgePx) edges = edges or 8
            } else if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                // View pixels per photo pixel, from the uniform fit scale: a 4000-pixel-wide photo
                // fitted to 1000 view pixels across gives 0.25, so a 10-pixel drag moves the frame
                // 40 photo pixels.
                val scale = toView.mapRadius(1f)
                val dx = (event.x - lastX) / scale
                val dy = (event.y - lastY) / scale
                // Edges keep the frame at least a tenth of the shorter side, 300 for 4000 x 3000.
                val min = minOf(p.width, p.height) / 10f
                val w = p.width.toFloat()
                val h = p.height.toFloat()
                if (edges == 0) {
                    // Pan is clamped per axis so the frame stays inside the photo.
                    crop.offset(dx.coerceIn(-crop.left, w - crop.right), dy.coerceIn(-crop.top, h - crop.bottom))
                } else {
                    // Each edge moves alone, bounded by the photo's side and by min from the
                    // opposite edge.
                    if (edges and 1 != 0) crop.left = (crop.left + dx).coerceIn(0f, crop.right - min)
                    if (edges and 2 != 0) crop.right = (crop.right + dx).coerceIn(crop.left + min, w)
                    if (edges and 4 != 0) crop.top = (crop.top + dy).coerceIn(0f, crop.bottom - min)
                    if (edges and 8 != 0) crop.bottom = (crop.bottom + dy).coerceIn(crop.top + min, h)
                }
                invalidate()
            }
            // Updated on every event, down included, so the first move's delta is measured from
            // the touch-down point.
            lastX = event.x
            lastY = event.y
            return true
        }
    }

    companion object {
        private const val LEFT = "left"
        private const val TOP = "top"
        private const val RIGHT = "right"
        private const val BOTTOM = "bottom"
    }
}
