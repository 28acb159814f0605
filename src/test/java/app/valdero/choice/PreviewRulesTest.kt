package app.valdero.choice

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import app.obrorio.util.MatrixUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import yo.lib.utils.BlurUtil

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PreviewRulesTest {
    private fun map(m: Matrix, x: Float, y: Float) = floatArrayOf(x, y).also { m.mapPoints(it) }.toList()

    @Test
    fun fitMatrixTurnsScalesAndCentresThePhotoInTheRect() {
        val m = Matrix()
        MatrixUtils.computeFitMatrix(400, 200, Rect(10, 0, 110, 100), m, 0)
        assertEquals(listOf(10f, 25f), map(m, 0f, 0f))
        assertEquals(listOf(110f, 75f), map(m, 400f, 200f))
        // Turned a quarter: 200 x 400, scaled by 1/4, centred across; the top-left goes top-right.
        MatrixUtils.computeFitMatrix(400, 200, Rect(0, 0, 100, 100), m, 90)
        assertEquals(listOf(75f, 0f), map(m, 0f, 0f))
        assertEquals(listOf(25f, 100f), map(m, 400f, 200f))
        MatrixUtils.computeFitMatrix(400, 200, Rect(0, 0, 100, 100), m, 180)
        assertEquals(listOf(100f, 75f), map(m, 0f, 0f))
    }

    @Test
    fun blurSoftensOnlyTheMaskEdgeAtFullAndSampledSize() {
        val mask = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        for (x in 0 until 20) for (y in 0 until 20) mask.setPixel(x, y, Color.BLACK)
        val util = BlurUtil(null)
        for (scale in listOf(1f, 0.5f, Float.NaN)) {
            val blurred = util.blurWithSampling(mask, 3f, scale)
            assertEquals(40, blurred.width)
            assertEquals(20, blurred.height)
            val row = (0 until 40).map { Color.alpha(blurred.getPixel(it, 10)) }
            assertEquals(255, row[0])
            assertEquals(0, row[39])
            assertTrue("$scale: $row", row[19] in 1..254 && row[20] in 1..254)
            assertTrue("$scale: $row", row.zipWithNext().all { (a, b) -> a >= b })
        }
        assertEquals(Color.BLACK, mask.getPixel(19, 10))
        assertEquals(0, mask.getPixel(20, 10))
        util.dispose()
    }
}
