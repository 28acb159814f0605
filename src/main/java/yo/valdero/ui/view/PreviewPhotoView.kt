/*
 * Shows the working photo fitted into the view's area less its insets through one photo-to-view
 * matrix, which drawing, the horizon line and touch handling all share. setPhoto, setInsets and
 * onSizeChanged rebuild that matrix and then call the preview-changed callback. The matrix is not
 * built until a photo is set and the view has a width. The horizon level is kept in photo pixels.
 * A touch maps its clamped view y back through the inverted matrix, stores it, marks the view
 * changed and tells the listener. Drawing maps the level forward again.
 */
package yo.valdero.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import app.obrorio.magnifier.MagnifyGlassDrawable
import app.obrorio.util.MatrixUtils

/**
 * Draws the photo fitted inside the view less its insets; with a [HorizonLevelListener] set it
 * shows the horizon line, which a finger drags, magnified while dragged.
 */
class PreviewPhotoView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface HorizonLevelListener {
        /** [level] is in photo pixels from the top; [isFinal] when the drag ends. */
        fun onHorizonLevelChanged(level: Float, isFinal: Boolean)
    }

    private var photo: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.YELLOW
        strokeWidth = 3 * resources.displayMetrics.density
    }
    private val photoToView = Matrix()
    private val insets = Rect()
    /**
     * Scratch point shared by getThumbVerticalPosition and onTouchEvent; its contents are only
     * meaningful right after the mapping that filled them.
     */
    private val point = FloatArray(2)
    /**
     * Photo pixels, not view pixels: 90 on a 180-high photo is the middle at any view size.
     */
    private var horizonLevel = 0f
    private var listener: HorizonLevelListener? = null
    private var previewChanged: (() -> Unit)? = null
    private var maxThreshold = 0
    private var inCropMode = false
    /**
     * Only a touch sets this to true; setHorizonLevel leaves it alone, so callers clear or set it
     * with setHorizonLevelChanged.
     */
    private var changed = false
    private var magnifier: MagnifyGlassDrawable? = null

    fun setPhoto(bitmap: Bitmap) {
        photo = bitmap
        updateMatrix()
    }

    fun getPhoto(): Bitmap? = photo

    fun getPhotoToView(): Matrix = photoToView

    fun getPhotoRect(): RectF {
        val p = photo ?: return RectF()
        return RectF(0f, 0f, p.width.toFloat(), p.height.toFloat()).also { photoToView.mapRect(it) }
    }

    fun getHorizonLevel(): Float = horizonLevel

    /**
     * Reports with isFinal false and does not mark the view as changed, unlike a drag.
     */
    fun setHorizonLevel(level: Float) {
        horizonLevel = level
        invalidate()
        listener?.onHorizonLevelChanged(level, false)
    }

    /** The horizon line's y in the view. */
    fun getThumbVerticalPosition(): Float {
        point[0] = 0f
        point[1] = horizonLevel
        photoToView.mapPoints(point)
        return point[1]
    }

    fun setHorizonLevelChanged(changed: Boolean) {
        this.changed = changed
    }

    fun hasChanges(): Boolean = changed

    fun setHorizonLevelListener(listener: HorizonLevelListener?) {
        this.listener = listener
        invalidate()
    }

    /** The line can't be dragged above this y (what covers the view's top). */
    fun setMaxHorizonThreshold(y: Int) {
        maxThreshold = y
    }

    /** In crop mode the crop screen shows the photo instead. */
    fun setInCropMode(inCropMode: Boolean) {
        this.inCropMode = inCropMode
        invalidate()
    }

    fun setInsets(insets: Rect) {
        this.insets.set(insets)
        updateMatrix()
    }

    fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
        invalidate()
    }

    /** Called when the photo's place in the view changes. */
    fun setPreviewChanged(callback: (() -> Unit)?) {
        previewChanged = callback
    }

    fun release() {
        photo = null
        magnifier?.recycle()
        magnifier = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        updateMatrix()
    }

    private fun updateMatrix() {
        val p = photo ?: return
        // Before layout the width is 0; onSizeChanged runs this again once the view has a size.
        if (width == 0) return
        // For example, a 1080x1920 view with a top inset of 200 fits the photo into 0,200 to
        // 1080,1920.
        val rect = Rect(insets.left, insets.top, width - insets.right, height - insets.bottom)
        MatrixUtils.computeFitMatrix(p.width, p.height, rect, photoToView, 0)
        invalidate()
        previewChanged?.invoke()
    }

    override fun onDraw(canvas: Canvas) {
        val p = photo ?: return
        if (inCropMode) return
        canvas.drawBitmap(p, photoToView, paint)
        if (listener == null) return
        val rect = getPhotoRect()
        val y = getThumbVerticalPosition()
        canvas.drawLine(rect.left, y, rect.right, y, linePaint)
        // The thumb's radius is 4 stroke widths and it sits 6 stroke widths in from the photo's
        // right edge. At 3x density the stroke is 9 px, so the radius is 36 px and the centre 54
        // px left of the edge.
        canvas.drawCircle(rect.right - linePaint.strokeWidth * 6, y, linePaint.strokeWidth * 4, linePaint)
        magnifier?.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val p = photo
        // With no listener, no photo, or crop mode on, touches go to the base View and the line is
        // neither moved nor reported.
        if (listener == null || p == null || inCropMode) return super.onTouchEvent(event)
        val rect = getPhotoRect()
        point[0] = event.x
        // The y is clamped down to the photo's bottom, then up to the larger of its top and
        // maxThreshold. With top 100 and threshold 250, a touch at 50 becomes 250. Because the
        // lower bound is applied last, it wins when the threshold is below the bottom.
        point[1] = event.y.coerceAtMost(rect.bottom).coerceAtLeast(maxOf(rect.top, maxThreshold.toFloat()))
        val inverse = Matrix()
        photoToView.invert(inverse)
        inverse.mapPoints(point)
        // Only y is kept as the level. point[0] now holds the photo x, which the magnifier uses
        // below.
        horizonLevel = point[1]
        changed = true
        val isFinal = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL
        if (isFinal) {
            magnifier?.recycle()
            magnifier = null
        } else {
            // Built on the first non-final event and reused until the drag ends. The value given
            // to setScale is twice the view-per-photo-pixel ratio: a 300-wide photo shown 900 wide
            // gives 6.
            val m = magnifier ?: MagnifyGlassDrawable().also {
                it.setSourceBitmap(p)
                it.setTransform(Matrix())
                it.setScale(2 * rect.width() / p.width)
                it.setShowCrosshair(true)
                it.setStrokeWidth(2)
                magnifier = it
            }
            // Touch in photo pixels, to match the photo given as source with an identity
            // transform.
            m.setTouch(point[0], point[1])
            // The flag is true while the finger is in the left half of the view.
            m.setAlignRight(event.x < width / 2f)
        }
        invalidate()
        // isFinal is true on up or cancel, the same events that recycle the magnifier.
        listener?.onHorizonLevelChanged(horizonLevel, isFinal)
        return true
    }
}
