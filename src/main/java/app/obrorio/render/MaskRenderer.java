/*
 * Composes photos with their sky masks using the rotation of the landscape's default view.
 * applyMask rotates the photo onto a transparent bitmap with applyRotation and cuts the masked
 * pixels out; renderScaled draws the photo at a target width and blends a tinted, translucent copy
 * of the mask over it. fitScale is a standalone helper for fitting content into an area.
 */
package app.obrorio.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.obrorio.util.MatrixUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.PhotoData;

public class MaskRenderer {
    public static Bitmap applyMask(LandscapeInfo landscapeInfo, Bitmap photo, Bitmap mask) {
        int rotation = landscapeInfo.getManifest().getDefaultView().getRotation();
        int width = photo.getWidth();
        int height = photo.getHeight();
        // Odd quarter turns (90, 270) swap the output sides: a 4000x3000 photo at 90 degrees
        // yields a 3000x4000 bitmap.
        if ((rotation / 90) % 2 != 0) {
            int swap = height;
            height = width;
            width = swap;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(result);
        Matrix rotationMatrix = new Matrix();
        // The unrotated photo size is passed because the translation must undo where the rotation
        // moves the photo's own corners.
        applyRotation(rotationMatrix, rotation, photo.getWidth(), photo.getHeight());
        canvas.concat(rotationMatrix);
        canvas.drawBitmap(photo, 0.0f, 0.0f, null);
        if (mask == null) {
            return result;
        }
        // Masked pixels are cut out of the rotated photo
        Paint paint = new Paint();
        // DST_OUT keeps destination pixels only where the mask is transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix maskMatrix = new Matrix();
        // Only the widths are compared; the mask is assumed to share the photo's aspect ratio.
        // The mask is drawn in unrotated photo space, so it is scaled to the photo's own width.
        if (mask.getWidth() != photo.getWidth()) {
            float maskScale = (float) photo.getWidth() / mask.getWidth();
            maskMatrix.setScale(maskScale, maskScale);
        }
        canvas.drawBitmap(mask, maskMatrix, paint);
        return result;
    }

    public static Bitmap renderScaled(PhotoData photoData, int targetWidth) {
        Bitmap photo = photoData.photo;
        int width = photo.getWidth();
        int height = photo.getHeight();
        if ((photoData.landscape.getManifest().getDefaultView().getRotation() / 90) % 2 != 0) {
            int swap = height;
            height = width;
            width = swap;
        }
        // Height follows the rotated aspect ratio: with the 4000x3000 photo at 90 degrees and a
        // target width of 600, the height is 600 / 3000 * 4000 = 800.
        int targetHeight = (int) ((float) targetWidth / width * height);
        Rect rect = new Rect(0, 0, targetWidth, targetHeight);
        Matrix matrix = new Matrix();
        MatrixUtils.computeFitMatrix(photo.getWidth(), photo.getHeight(), rect, matrix, photoData.landscape.getManifest().getDefaultView().getRotation());
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The same fit matrix is applied to the photo and, below, to the mask, so the two line up.
        canvas.setMatrix(matrix);
        canvas.drawBitmap(photo, 0.0f, 0.0f, null);
        Bitmap overlay = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(overlay);
        canvas.setMatrix(matrix);
        Matrix maskMatrix = new Matrix();
        // There is no null check here, so photoData.mask must be set before calling.
        if (photo.getWidth() != photoData.mask.getWidth()) {
            float maskScale = (float) photo.getWidth() / photoData.mask.getWidth();
            maskMatrix.setScale(maskScale, maskScale);
        }
        canvas.drawBitmap(photoData.mask, maskMatrix, null);
        // Tint the mask and blend it semi-transparently over the photo
        Paint tintPaint = new Paint();
        tintPaint.setColorFilter(new PorterDuffColorFilter(-8076545, PorterDuff.Mode.SRC_IN));
        new Canvas(overlay).drawBitmap(overlay, 0.0f, 0.0f, tintPaint);
        Canvas resultCanvas = new Canvas(result);
        Paint overlayPaint = new Paint();
        // 180 of 255, about 71% opacity.
        overlayPaint.setAlpha(180);
        resultCanvas.drawBitmap(overlay, 0.0f, 0.0f, overlayPaint);
        // Only the temporary overlay is recycled; the caller owns the returned bitmap.
        overlay.recycle();
        return result;
    }

    public static float fitScale(float width, float height, float contentWidth, float contentHeight) {
        // Takes the smaller ratio so the content fits both ways: a 1080x1920 area and 4000x3000
        // content give min(0.64, 0.27) = 0.27.
        return Math.min(height / contentHeight, width / contentWidth);
    }

    public static void applyRotation(Matrix matrix, int degrees, float width, float height) {
        // Rotation is about the origin, which swings the image into negative coordinates; each
        // translation moves it back, e.g. 90 degrees maps x into [-height, 0], so it shifts by
        // height. Other angles get no translation.
        matrix.postRotate(degrees);
        if (degrees == 90) {
            matrix.postTranslate(height, 0.0f);
        } else if (degrees == 180) {
            matrix.postTranslate(width, height);
        } else if (degrees == 270) {
            matrix.postTranslate(0.0f, width);
        }
    }
}
