/*
 * Shows the photo with its sky mask as one preview bitmap centred in the view, and lets a finger
 * paint into the mask. Setting photoData, a size change and every touch event rebuild the preview
 * through render. render also refits toPreview, which touches are mapped back through. Each touch
 * is mapped into mask pixels and drawn as a round-capped line from the previous point straight
 * into PhotoData.mask. A mask that is not mutable is first swapped for a mutable copy.
 */
package yo.valdero.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import app.obrorio.magnifier.MagnifyGlassDrawable
import app.obrorio.render.MaskRenderer
import app.obrorio.util.MatrixUtils
import ui.display.ScreenInfo
import yo.valdero.core.PhotoData

/**
 * The photo with its sky mask tinted over it; a finger drag marks sky in the mask (or clears it,
 * with [clearSky]), and a magnifier shows the spot above the finger while it is down.
 */
class SkyMaskView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * render returns without doing anything until there is a photo, a mask and a non-zero view
     * size.
     */
    var photoData: PhotoData? = null
        set(value) {
            field = value
            render()
        }
    var clearSky = false
    private var preview: Bitmap? = null
    private val toPreview = Matrix()
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * The brush radius is set in view pixels and converted to mask pixels on each touch.
     */
    private val brushRadiusPx = 16 * resources.displayMetrics.density
    private var magnifier: MagnifyGlassDrawable? = null
    /**
     * The previous touch point in mask pixels; ACTION_DOWN resets it so a new stroke does not join
     * the last one.
     */
    private val last = FloatArray(2)

    private fun left() = (width - (preview?.width ?: 0)) / 2f

    private fun top() = (height - (preview?.height ?: 0)) / 2f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = render()

    /** Renders the photo and mask at the largest width that fits the view. */
    private fun render() {
        val data = photoData ?: return
        val photo = data.photo ?: return
        if (width == 0 || height == 0 || data.mask == null) return
        val rotation = data.landscape.getManifest().getDefaultView().getRotation()
        // An odd multiple of 90 swaps width and height. For example, a 300x180 photo at 90 is laid
        // out as 180x300.
        val quarter = (rotation / 90) % 2 != 0
        val w = if (quarter) photo.height else photo.width
        val h = if (quarter) photo.width else photo.height
        // Integer width that fits both sides. For a 1080x1500 view and a 300x180 layout,
        // 1500*300/180 = 2500, so 1080 is used.
        val targetWidth = minOf(width, height * w / h).coerceAtLeast(1)
        val old = preview
        preview = MaskRenderer.renderScaled(data, targetWidth).also {
            MatrixUtils.computeFitMatrix(photo.width, photo.height, Rect(0, 0, it.width, it.height), toPreview, rotation)
            magnifier?.setSourceBitmap(it)
        }
        // The new preview goes to the magnifier before the old one is recycled, so the lens never
        // reads a recycled bitmap.
        old?.recycle()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val p = preview ?: return
        canvas.drawBitmap(p, left(), top(), null)
        magnifier?.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val data = photoData ?: return false
        val p = preview ?: return false
        var mask = data.mask ?: return false
        // The original is recycled and replaced in PhotoData, so everyone reading data.mask sees
        // the strokes.
        if (!mask.isMutable) {
            mask = mask.copy(Bitmap.Config.ARGB_8888, true)
            data.mask.recycle()
            data.mask = mask
        }
        // View -> preview -> photo -> mask pixels
        val toMask = Matrix()
        toPreview.invert(toMask)
        // The pre-translation removes the centring offset before the inverse preview mapping is
        // applied.
        toMask.preTranslate(-left(), -top())
        // The mask may be smaller than the photo: a 150-wide mask over a 300-wide photo gives 0.5.
        val maskScale = mask.width.toFloat() / data.photo.width
        toMask.postScale(maskScale, maskScale)
        val pt = floatArrayOf(event.x, event.y)
        toMask.mapPoints(pt)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            last[0] = pt[0]
            last[1] = pt[1]
        }
        // The brush radius in mask pixels; the stroke width is its diameter.
        brush.strokeWidth = 2 * toMask.mapRadius(brushRadiusPx)
        // CLEAR sets the covered alpha to 0 (no sky); with no xfermode the paint's default opaque
        // black marks sky.
        brush.xfermode = if (clearSky) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
        // On ACTION_DOWN last equals pt, so a zero-length line draws a single round-capped dot.
        Canvas(mask).drawLine(last[0], last[1], pt[0], pt[1], brush)
        last[0] = pt[0]
        last[1] = pt[1]
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            magnifier?.recycle()
            magnifier = null
        } else {
            val m = magnifier ?: MagnifyGlassDrawable().also {
                it.setScale(2f)
                it.setShowCrosshair(true)
                it.setStrokeWidth(2)
                magnifier = it
            }
            // The lens is drawn centred a lens size above the finger.
            val size = ScreenInfo.getScreenSize() / 5
            // If size is 200, the lens box's top-left corner is at (x-100, y-300).
            m.setTransform(Matrix().apply { setTranslate(event.x - size / 2f, event.y - size * 1.5f) })
            // In preview pixels, matching the preview bitmap that render gives the magnifier.
            m.setTouch(event.x - left(), event.y - top())
        }
        render()
        return true
    }
}
