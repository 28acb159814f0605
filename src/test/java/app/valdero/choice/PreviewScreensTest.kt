/*
 * Robolectric tests of the eraser screens that follow the first choice. Each landscape is saved as
 * a zip under filesDir/landscapes/my, holding photo.jpg, an optional mask.png and manifest.json,
 * and is then opened by its landscapeId and an optional action extra. The tests drag on the sky
 * mask, horizon and crop views, then read the stored manifest, crop and pixels back. They also
 * check the blur seek bar and the GL preview's reaction to swipes. The last tests call
 * MaskRenderer, MatrixUtils and BlurUtil directly with small bitmaps.
 */
package app.valdero.choice

import android.content.Intent
import android.graphics.*
import android.graphics.Bitmap.CompressFormat.*
import android.net.Uri
import android.os.Looper
import android.view.*
import android.view.MotionEvent.*
import android.widget.SeekBar
import app.obrorio.GlPreviewView
import app.obrorio.render.MaskRenderer
import app.obrorio.util.MatrixUtils
import app.valdero.EraserActivity
import java.io.File
import java.time.Duration
import java.util.zip.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.Platform
import ui.display.ScreenInfo
import yo.app.R
import yo.eraser.viewmodel.EditorPanel.*
import yo.lib.gl.stage.*
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.utils.BlurUtil
import yo.valdero.ui.view.*

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PreviewScreensTest {
    // sky over land; mask: sky over nothing
    fun photo(w: Int, h: Int, mask: Boolean) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        // Photo: blue top half over white. Mask: opaque black top half over transparent, so black
        // marks sky.
        eraseColor(if (mask) 0 else Color.WHITE)
        for (y in 0 until h / 2) for (x in 0 until w) setPixel(x, y, if (mask) Color.BLACK else Color.BLUE)
    }

    fun saved(level: Int? = 40, w: Int = 120, h: Int = 80, auto: Boolean = false, mask: Boolean = true): String {
        // nanoTime gives each saved landscape its own file name; mkdirs creates the folder on
        // first use.
        val file = File(Platform.getContext().filesDir, "landscapes/my/L${System.nanoTime()}.zip").apply { parentFile!!.mkdirs() }
        // A null level leaves the manifest's default horizon.
        val manifest = LandscapeManifest().apply { level?.let { defaultView.horizonLevel = it }; defaultView.wasSkyAutoMasked = auto }
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("photo.jpg"))
            photo(w, h, false).compress(JPEG, 90, it)
            if (mask) {
                it.putNextEntry(ZipEntry("mask.png"))
                photo(w, h, true).compress(PNG, 100, it)
            }
            it.putNextEntry(ZipEntry("manifest.json"))
            it.write(manifest.toJson().toString().toByteArray())
        }
        return Uri.fromFile(file).toString()
    }

    fun open(id: String, action: String? = null): EraserActivity {
        val intent = Intent(Platform.getContext(), EraserActivity::class.java).putExtra("landscapeId", id).putExtra("action", action)
        // Idling after setup lets the screen's posted work run before the test reads views.
        return Robolectric.buildActivity(EraserActivity::class.java, intent).setup().get().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    fun waitFor(cond: () -> Boolean) {
        // Tries up to 400 times, each with 10 ms of real sleep and 500 ms of looper time, then
        // fails.
        repeat(400) { if (cond()) return; Thread.sleep(10); idle() }
        fail()
    }

    // The screen is whatever fragment sits in eraser_content; the !! fails if none is there.
    fun EraserActivity.screen() = supportFragmentManager.findFragmentById(R.id.eraser_content)!!

    fun <T : View> EraserActivity.find(id: Int): T = screen().requireView().findViewById(id)!!

    fun EraserActivity.loaded() = waitFor { find<View>(R.id.splash).visibility == View.GONE }

    fun EraserActivity.next(container: Int) = find<View>(container).findViewById<View>(R.id.button).performClick()

    // Down and event times are both 0 and the meta state is 0; views see only the action and
    // coordinates.
    fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(obtain(0, 0, action, x, y, 0))

    // With up = false the gesture stays open, so a test can check the view mid-drag.
    fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float, up: Boolean = true) {
        touch(v, ACTION_DOWN, x0, y0)
        touch(v, ACTION_MOVE, x1, y1)
        if (up) touch(v, ACTION_UP, x1, y1)
    }

    // Renders the whole view into a new bitmap and reads one pixel from it.
    fun pixel(v: View, x: Number, y: Number) =
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(x.toInt(), y.toInt())

    @Test
    fun skyEditorDragMarksOrClearsMaskWithMagnifier() {
        val a = open(saved(auto = true), "edit")
        val v = a.find<SkyMaskView>(R.id.sky_mask_view)
        val mask = a.photoData!!.mask
        // The 120×80 photo is 3:2, so its fitted width pw is the view width or 1.5 × the view
        // height, whichever is less. The photo is pw × 2/3 high and centred both ways.
        val pw = minOf(v.width, v.height * 3 / 2)
        val left = (v.width - pw) / 2f
        val top = (v.height - pw * 2 / 3) / 2f
        // Maps a view point to a mask pixel with the single scale 120 / pw used for both axes.
        fun at(x: Float, y: Float) = Color.alpha(mask.getPixel(((x - left) * 120 / pw).toInt(), ((y - top) * 120 / pw).toInt()))
        // 0.53 × 120 ≈ 63.6, so the drag runs along mask row 63, below the black sky rows 0–39; x
        // from 0.2 to 0.8 of pw covers columns 24 to 96.
        val y = top + pw * 0.53f
        // The magnifier check reads the point lens pixels above the finger.
        val lens = ScreenInfo.getScreenSize() / 5
        for (clear in listOf(false, true)) {
            // The second pass switches sky_mode, so the same drag clears instead of marks.
            if (clear) a.find<View>(R.id.sky_mode).performClick()
            drag(v, left + pw * 0.2f, y, left + pw * 0.8f, y, up = false)
            assertEquals(Color.BLACK, pixel(v, left + pw * 0.8f, y - lens))
            touch(v, ACTION_UP, left + pw * 0.8f, y)
            assertNotEquals(Color.BLACK, pixel(v, left + pw * 0.8f, y - lens))
            // At column 60: row 63 is 255 after marking and 0 after clearing; row 75 (63 + 12)
            // stays 0 and row near the top stays 255, so only the dragged stroke changes.
            assertEquals(listOf(if (clear) 0 else 255, 0, 255), listOf(at(left + pw / 2, y), at(left + pw / 2, y + pw / 10), at(left + pw / 2, top + 5)))
        }
        a.find<View>(R.id.button).performClick()
        idle()
        assertTrue(a.screen() is HorizonLevelFragment)
    }

    @Test
    fun horizonLevelSetInSourcePixels() {
        var a = open(saved(600, 2000, 1000, auto = true), "edit")
        a.showPanel(SKY_EDITOR)
        idle()
        var view = a.find<PreviewPhotoView>(R.id.preview_view)
        // The stored level 600 on the 1000-pixel-high source shows as 300, so this view works at
        // half the source scale.
        assertEquals(300f, view.getHorizonLevel())
        var changes = 0
        a.photoData!!.landscape.onChange.add { changes++ }
        var r = view.getPhotoRect()
        // Dragging to 0.8 of the photo height gives 800 source pixels. The open drag is committed
        // by Next, which raises one change event.
        drag(view, r.centerX(), r.centerY(), r.centerX(), r.top + r.height() * 0.8f, up = false)
        a.next(R.id.bottom_container)
        idle()
        assertTrue(a.screen() is CropFragment)
        assertEquals(listOf(800, 1), listOf(a.photoData!!.landscape.manifest.defaultView.horizonLevel, changes))
        val manifest = a.photoData!!.landscape.manifest.apply { name = "x"; defaultView.setWantSky(false) }
        // Back from crop undoes the name and wantSky changes made there.
        a.onBackPressed()
        assertEquals(listOf("", true), listOf(manifest.name, manifest.defaultView.wantSky()))
        a = open(saved(null, 2000, 1000), "horizon")
        view = a.find(R.id.preview_view)
        // With no stored level the view shows 250 (500 source pixels, half of 1000).
        assertEquals(250f, view.getHorizonLevel())
        a.loaded()
        a.photoData!!.landscape.onChange.add { changes++ }
        r = view.getPhotoRect()
        drag(view, r.centerX(), r.centerY(), r.centerX(), r.top + r.height() * 0.3f)
        assertEquals(150f, view.getHorizonLevel(), 1f)
        // Here the drag ends with ACTION_UP and sets the manifest at once: 0.3 × 1000 = 300 source
        // pixels, twice the view level. The shared counter becomes 2.
        assertEquals(listOf((view.getHorizonLevel() * 2).toInt(), 2), listOf(a.photoData!!.landscape.manifest.defaultView.horizonLevel, changes))
        a.next(R.id.bottom_container)
        waitFor { a.isFinishing }
    }

    @Test
    fun cropAcceptOrBackSavesOrRestores() {
        for (accept in listOf(true, false)) {
            val id = saved()
            val a = open(id, "crop")
            val v = a.find<ViewGroup>(R.id.crop_frame).getChildAt(0)
            // Scale of the 120×80 photo fitted into the crop view; left is where the photo's left
            // edge lands.
            val scale = minOf(v.width / 120f, v.height / 80f)
            val left = (v.width - 120 * scale) / 2
            // Moving the left edge 30 source pixels in leaves a 90-pixel-wide crop. The second
            // drag then slides it back to the left, so it spans 0 to 90.
            drag(v, left, v.height / 2f, left + 30 * scale, v.height / 2f)
            drag(v, v.width / 2f, v.height / 2f, 0f, v.height / 2f)
            if (accept) a.next(R.id.crop_view_container) else a.onBackPressed()
            waitFor { a.isFinishing }
            val crop = a.photoData!!.cropInfo
            // Both Next and Back end with the same crop, and the stored photo is cut to 90 pixels
            // wide.
            assertEquals(listOf(0f, 90f), listOf("left", "right").map(crop::getFloat))
            val photo = ZipFile(Uri.parse(id).path).use { BitmapFactory.decodeStream(it.getInputStream(it.getEntry("photo.jpg"))) }
            assertEquals(90, photo.width)
        }
    }

    @Test
    fun skyEdgeBlurKeepsRadius() {
        val a = open(saved(), "outline")
        a.loaded()
        val view = a.find<PreviewPhotoView>(R.id.preview_view)
        // Pixel (60, 37) is three rows above the mask edge at row 40, so the photo is fully cut
        // there before blurring.
        assertEquals(0, Color.alpha(view.getPhoto()!!.getPixel(60, 37)))
        val bar = a.find<SeekBar>(R.id.blur_seek_bar)
        // Progress 50 must partly blur the edge, and it is later saved as a radius of 0.5.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 50, true)
        assertTrue(Color.alpha(view.getPhoto()!!.getPixel(60, 37)) in 1..254)
        a.find<View>(R.id.right_button).performClick()
        waitFor { a.isFinishing }
        assertEquals(0.5f, a.photoData!!.landscape.manifest.defaultView.maskBlurRadius)
    }

    @Test
    fun previewSwipeMovesHourAndTint() {
        val a = open(saved(60))
        a.loaded()
        assertEquals(View.GONE, a.findViewById<View>(R.id.eraser_progress).visibility)
        val view = a.find<PreviewPhotoView>(R.id.preview_view)
        // With the horizon at 60, row 10 is cut (alpha 0) and row 70 is opaque.
        assertEquals(listOf(0, 255), listOf(10, 70).map { Color.alpha(view.getPhoto()!!.getPixel(60, it)) })
        val gl = a.find<ViewGroup>(R.id.main_content).getChildAt(0) as GlPreviewView
        val host = gl.renderer.stage!!.children.single() as LandscapeHost
        val r = view.getPhotoRect()
        // The GL landscape's horizon is in view pixels: the stored 60 of 80 rows is mapped into
        // the photo rect.
        assertEquals(r.top + 60 * r.height() / 80, host.getLandscape().info.manifest.defaultView.horizonLevel.toFloat(), 1f)
        val land = { pixel(view, r.centerX(), r.bottom - 5) }
        assertEquals(Color.WHITE, land())
        // A 20-pixel leftward swipe on the container, left open, must tint the land with the
        // lighting color.
        drag(a.find(R.id.container), 200f, 100f, 180f, 100f, up = false)
        idle()
        assertEquals(host.getContext().lighting.getColor(), land())
        assertNotEquals(Color.WHITE, land())
    }

    @Test
    fun swipeOrLeaveBeforeTheStageLoads() {
        val intent = Intent(Platform.getContext(), EraserActivity::class.java).putExtra("landscapeId", saved(60))
        // The activity is not made visible, so the GL view is laid out by hand and the looper runs
        // one task at a time until the stage exists.
        val controller = Robolectric.buildActivity(EraserActivity::class.java, intent).create().start().resume()
        val a = controller.get()
        val gl = a.find<ViewGroup>(R.id.main_content).getChildAt(0) as GlPreviewView
        gl.layout(0, 0, 120, 80)
        while (gl.renderer.stage == null) shadowOf(Looper.getMainLooper()).runOneTask()
        drag(a.find(R.id.container), 200f, 100f, 180f, 100f)
        // Destroying the activity after a swipe must release the stage.
        controller.pause().stop().destroy()
        assertNull(gl.renderer.stage)
    }

    @Test
    fun maskCutsATurnedPhotoAtHalfSize() {
        // A view rotated by 90° turns the 40×20 photo into a 20×40 result; the mask is half the
        // photo size on each side.
        val info = LandscapeInfo("#t").apply { manifest = LandscapeManifest.fromJson(JSONObject().put("views", JSONArray().put(JSONObject().put("rotation", 90)))) }
        val cut = MaskRenderer.applyMask(info, photo(40, 20, false), photo(20, 10, true))
        assertEquals(listOf(20, 40), listOf(cut.width, cut.height))
        assertEquals(listOf(0, 255), listOf(12, 5).map { Color.alpha(cut.getPixel(it, 30)) })
    }

    @Test
    fun landscapeSavedWithoutMaskOpensWithAnEmptyOne() {
        val mask = open(saved(mask = false)).photoData!!.mask
        assertEquals(listOf(120, 80, 0), listOf(mask.width, mask.height, Color.alpha(mask.getPixel(5, 5))))
    }

    // Maps one point through m and returns it as [x, y].
    fun map(m: Matrix, x: Float, y: Float) = floatArrayOf(x, y).also(m::mapPoints).toList()

    @Test
    fun fitMatrixTurnsScalesAndCentres() {
        val m = Matrix()
        // Scale 100/400 = 0.25 gives 100×50, centred in the 100-pixel height at y 25–75 and
        // shifted 10 in x.
        MatrixUtils.computeFitMatrix(400, 200, Rect(10, 0, 110, 100), m, 0)
        assertEquals(listOf(10f, 25f), map(m, 0f, 0f))
        assertEquals(listOf(110f, 75f), map(m, 400f, 200f))
        // Turned 90°, the 200×400 content at 0.25 is 50×100, centred at x 25–75, so the corners
        // land at (75, 0) and (25, 100).
        MatrixUtils.computeFitMatrix(400, 200, Rect(0, 0, 100, 100), m, 90)
        assertEquals(listOf(75f, 0f), map(m, 0f, 0f))
        assertEquals(listOf(25f, 100f), map(m, 400f, 200f))
    }

    @Test
    fun blurSoftensOnlyTheEdge() {
        val mask = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        for (x in 0 until 20) for (y in 0 until 20) mask.setPixel(x, y, Color.BLACK)
        // At both sampling scales the output keeps the 40×20 size. Only the pixels either side of
        // the column 19/20 edge become partial, and the row ends stay unchanged.
        for (scale in listOf(1f, 0.5f)) {
            val blurred = BlurUtil(null).blurWithSampling(mask, 3f, scale)
            assertEquals(listOf(40, 20), listOf(blurred.width, blurred.height))
            val row = (0 until 40).map { Color.alpha(blurred.getPixel(it, 10)) }
            assertEquals(listOf(255, 0), listOf(row[0], row[39]))
            assertTrue("$scale: $row", row[19] in 1..254 && row[20] in 1..254)
        }
        // The input mask itself stays unchanged.
        assertEquals(listOf(Color.BLACK, 0), listOf(mask.getPixel(19, 10), mask.getPixel(20, 10)))
    }
}
