/*
 * Draws a circular magnifier showing the area of a source bitmap under a touch point, placed in a
 * corner of the canvas. Callers configure it through setters for the source bitmap, touch point,
 * offset, rotation, scale and transform, and then draw renders the lens into a reused square
 * bitmap with renderLens and places it with drawLens. The buffer is sized once from the screen, so
 * every lens is the same size, and after recycle draw draws nothing.
 */
package app.obrorio.magnifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import app.obrorio.util.EraserLog;

import ui.display.ScreenInfo;

public class MagnifyGlassDrawable extends Drawable {
    private final Canvas bufferCanvas;
    private final Paint fillPaint;
    private final Paint maskPaint;
    private Bitmap magnifiedBitmap;
    private int margin;
    private float offsetX;
    private float offsetY;
    private final Paint paint;
    private final float radius;
    private int rotation;
    /**
     * Starts at 0, so setScale must be called before drawing or the photo is scaled to nothing.
     */
    private float scale;
    private Bitmap sourceBitmap;
    private boolean alignRight;
    private boolean showCrosshair;
    /**
     * Lens side in pixels, a fifth of ScreenInfo.getScreenSize(); e.g. 1080 gives 216 and a radius
     * of 108.
     */
    private final int size = ScreenInfo.getScreenSize() / 5;

    private final Paint strokePaint;
    private Matrix transform;
    private float touchX;
    private float touchY;

    public MagnifyGlassDrawable() {
        this.paint = new Paint();
        this.radius = this.size / 2;
        this.paint.setAntiAlias(true);
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStrokeWidth(1.0f);
        this.fillPaint.setColor(Color.WHITE);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(false);
        this.strokePaint.setColor(Color.BLACK);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.maskPaint = new Paint();
        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setDither(true);
        // SRC_IN keeps source pixels only where the white circle already covers the buffer, which
        // clips the photo to the lens.
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.magnifiedBitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
        this.bufferCanvas = new Canvas(this.magnifiedBitmap);
    }

    // Draws the area around the touch point, rotated and scaled, clipped to a circle
    private Bitmap renderLens(Bitmap bitmap) {
        Bitmap lens = this.magnifiedBitmap;
        if (lens == null) {
            return null;
        }
        // Erased and refilled on each call because the one buffer bitmap is reused for every draw.
        lens.eraseColor(Color.TRANSPARENT);
        this.bufferCanvas.drawCircle(this.radius, this.radius, this.radius, this.fillPaint);
        Matrix matrix = new Matrix();
        // Rotation and then scale both pivot on the lens centre, so the touched point stays in the
        // middle.
        matrix.setRotate(this.rotation, this.radius, this.radius);
        matrix.postScale(this.scale, this.scale, this.radius, this.radius);
        // Shifts the source so the touch point, less the offset, lands on the centre: touch
        // (300,400), offset (100,100) and radius 108 give left 92 and top 192, so source pixel
        // (200,300) is drawn at (108,108).
        float left = (this.touchX - this.offsetX) - this.radius;
        float top = (this.touchY - this.offsetY) - this.radius;
        this.bufferCanvas.save();
        this.bufferCanvas.concat(matrix);
        this.bufferCanvas.drawBitmap(bitmap, -left, -top, this.maskPaint);
        this.bufferCanvas.restore();
        // The outline is drawn after restore, so it is neither rotated, scaled nor masked.
        this.bufferCanvas.drawCircle(this.radius, this.radius, this.radius, this.strokePaint);
        return this.magnifiedBitmap;
    }

    private void drawLens(Canvas canvas, float x, float y, Bitmap bitmap) {
        canvas.save();
        // Both the lens and the crosshair are drawn through the caller's transform.
        canvas.concat(this.transform);
        canvas.drawBitmap(bitmap, x, y, null);
        if (this.showCrosshair) {
            float centerX = x + (bitmap.getWidth() / 2.0f);
            float centerY = y + (bitmap.getHeight() / 2.0f);
            // Each arm is a tenth of the lens size, e.g. 21.6 px for a 216 px lens, drawn with the
            // outline paint.
            float halfLength = this.size / 10.0f;
            canvas.drawLine(centerX, centerY - halfLength, centerX, centerY + halfLength, this.strokePaint);
            canvas.drawLine(centerX - halfLength, centerY, centerX + halfLength, centerY, this.strokePaint);
        }
        canvas.restore();
    }

    public void setTouch(float x, float y) {
        this.touchX = x;
        this.touchY = y;
    }

    /**
     * Frees the buffer; renderLens then returns null, so later draws are no-ops.
     */
    public void recycle() {
        if (this.magnifiedBitmap != null) {
            this.magnifiedBitmap.recycle();
            this.magnifiedBitmap = null;
        }
    }

    @Override
    public int getOpacity() {
        // Translucent, matching the transparent area outside the circle.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap lens = this.renderLens(this.sourceBitmap);
        if (lens != null) {
            float x = this.margin;
            if (this.alignRight) {
                // Right alignment keeps the same margin from the right edge: canvas width 1080,
                // margin 20 and a 216 px lens give x = 844.
                x = (canvas.getWidth() - this.margin) - lens.getWidth();
            }
            this.drawLens(canvas, x, this.margin, lens);
        }
    }

    public void setShowCrosshair(boolean showCrosshair) {
        this.showCrosshair = showCrosshair;
    }

    public void setStrokeWidth(int width) {
        this.strokePaint.setStrokeWidth(width);
    }

    public void setTransform(Matrix matrix) {
        this.transform = matrix;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setAlignRight(boolean alignRight) {
        this.alignRight = alignRight;
    }

    public void setScale(float scale) {
        EraserLog.logInfo("MagnifyGlassDrawable", "setScale: scale=%f", scale);
        this.scale = scale;
    }
}
