/*
 * Robolectric tests of the eraser activity's first choice screen, run against a local
 * SkyMaskServer whose URL is put into ObroRioServer.url. Each test creates a 400×300 JPEG, with or
 * without a blue band for the sky, and opens the editor on it. The tests then drive the screen
 * through the choice views, the Next and Skip links and Back. waitUntil lets work off the main
 * thread reach the server while the main looper runs the replies.
 */
package app.valdero

import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.*
import android.widget.*
import androidx.appcompat.widget.Toolbar
import app.obrorio.*
import app.valdero.choice.EraserChoiceFragment
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import yo.app.R
import yo.eraser.viewmodel.EditorPanel
import java.io.File
import java.net.*
import java.time.Duration

/** The editor on a photo (also for the start). */
fun openEditor(photo: File): EraserActivity {
    // The photo is passed as the intent's file URI; setup() takes the activity through create,
    // start and resume.
    val intent = Intent(RuntimeEnvironment.getApplication(), EraserActivity::class.java)
    return Robolectric.buildActivity(EraserActivity::class.java, intent.setData(Uri.fromFile(photo))).setup().get()
}

/** Idles the main looper until done. */
fun waitUntil(done: () -> Boolean) {
    // Stops after 20 s of real time; the assertion fails the test instead of looping forever.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        assertTrue(System.currentTimeMillis() < end)
        // The real sleep gives the request work time to progress, and idling the looper then
        // delivers anything it posted to the main thread.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EraserChoiceTest {
    private lateinit var activity: EraserActivity
    /**
     * A fresh server on a free port (0) is started for each test instance and stopped in stop().
     * Tests that change ObroRioServer.url must set it back before reusing this server.
     */
    private val server = SkyMaskServer.start(0).also { ObroRioServer.url = it.url() }
    /**
     * Fails at once if the activity has no photo data loaded yet.
     */
    private val data get() = activity.photoData!!
    private val view get() = data.landscape.manifest.defaultView

    /** 400x300: blue sky in the top 120 rows, or none. */
    private fun open(sky: Boolean) {
        // 400 × 300 = 120,000 pixels. The first 48,000 indices cover rows 0 to 119 (120 × 400), so
        // only those rows are blue when sky is true.
        val pixels = IntArray(120_000) { if (sky && it < 48_000) Color.rgb(70, 140, 235) else Color.rgb(90, 60, 30) }
        val file = File.createTempFile("photo", ".jpg").apply { deleteOnExit() }
        file.outputStream().use { Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        activity = openEditor(file)
    }

    @After
    fun stop() = server.stop()

    private fun <T : View> find(id: Int): T = activity.findViewById(id)
    private fun variant(i: Int): View = find<ViewGroup>(R.id.variants).getChildAt(i)
    /**
     * The RadioButton is the first child of each row's radio_container.
     */
    private fun radio(i: Int) = variant(i).findViewById<ViewGroup>(R.id.radio_container).getChildAt(0) as RadioButton
    private fun detailsShown() = find<View>(R.id.details).visibility == View.VISIBLE
    private fun progressShown() = find<View>(R.id.eraser_progress).visibility == View.VISIBLE
    private fun next() = find<View>(R.id.button).performClick()
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<Button>(id)

    @Test
    fun choose() {
        open(true)
        assertEquals("Sky - New landscape", find<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Automatically", "Manually"), (0..1).map { variant(it).findViewById<TextView>(R.id.duration).text })
        assertTrue(variant(0).isSelected && radio(0).isChecked && !radio(1).isChecked && detailsShown())
        assertEquals("Skip", find<TextView>(R.id.left_link).text.toString())
        assertEquals("Next", find<Button>(R.id.button).text)
        // Clicking a row selects it and checks its radio button; the details panel shows only
        // while the first row is selected.
        variant(1).performClick()
        assertTrue(variant(1).isSelected && radio(1).isChecked && !variant(0).isSelected && !detailsShown())
        radio(0).performClick()
        assertTrue(variant(0).isSelected && !variant(1).isSelected && !radio(1).isChecked && detailsShown())
    }

    @Test
    fun cutAutomatically() {
        open(true)
        // Taken before Next because it is the activity's only fragment at this point.
        val choice = activity.supportFragmentManager.fragments.single() as EraserChoiceFragment
        next()
        assertTrue(progressShown())
        waitUntil { !progressShown() }
        val mask = data.obroRio
        assertEquals(data.stage, Size(mask.width, mask.height))
        // Row 20 lies in the blue band, so it must carry the mask color; row 280 lies in the brown
        // part, so it must stay transparent.
        assertEquals(0xFFDC0000.toInt(), mask.getPixel(200, 20))
        assertEquals(0, Color.alpha(mask.getPixel(200, 280)))
        assertTrue(data.mask.sameAs(mask) && view.wasSkyAutoMasked)
        assertEquals(EditorPanel.SKY_EDITOR, activity.panel)
        // Next again commits the same mask with no new request.
        choice.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        // The upload count shows the forward action reused the mask already received.
        assertEquals(1, server.uploads.get())
    }

    @Test
    fun serverFailures() {
        // With no blue band, the server reply leads to the "Sky not found" toast.
        open(false)
        next()
        waitUntil { !progressShown() }
        assertEquals("Error: Sky not found", ShadowToast.getTextOfLatestToast())

        open(true)
        // Back while the request runs cancels it and stays.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            silent.soTimeout = 10
            ObroRioServer.url = "http://127.0.0.1:${silent.localPort}"
            next()
            var upload: Socket? = null
            waitUntil { upload = runCatching { silent.accept() }.getOrNull(); upload != null }
            activity.onBackPressed()
            // Back while in progress hides the progress and keeps the activity open.
            assertFalse(progressShown() || activity.isFinishing)
            upload!!.close()
        }
        // After the connection is closed, the cancelled request must not show an error dialog.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())

        ObroRioServer.url = server.url()
        server.refuseUpload = true
        next()
        waitUntil { !progressShown() }
        // A refused upload offers Retry and manual cutting in a dialog.
        assertEquals("Retry/Cut the sky yourself", "${dialogButton(R.id.first_button).text}/${dialogButton(R.id.second_button).text}")
        server.refuseUpload = false
        server.failResult = true
        dialogButton(R.id.first_button).performClick()
        waitUntil { !progressShown() }
        // The mask request failed: Retry asks for the mask alone.
        server.failResult = false
        dialogButton(R.id.first_button).performClick()
        waitUntil { !progressShown() }
        // Only this test's server counts uploads, so the count stays at 2 if the last Retry sends
        // no new photo.
        assertEquals(2, server.uploads.get())
        assertTrue(view.wasSkyAutoMasked && data.obroRio != null)
        assertEquals(EditorPanel.SKY_EDITOR, activity.panel)
    }

    @Test
    fun byHandAndSkip() {
        open(true)
        // Set beforehand so the test can check that the manual path clears it.
        view.wasSkyAutoMasked = true
        view.maskBlurRadius = 0.5f
        variant(1).performClick()
        next()
        // The manual choice clears the auto-mask flag and leaves the blur radius as NaN.
        assertTrue(!view.wasSkyAutoMasked && view.maskBlurRadius.isNaN())
        assertEquals(EditorPanel.SKY_EDITOR, activity.panel)

        open(true)
        view.wasSkyAutoMasked = true
        // Skip sets the horizon to 150, half of the 300-pixel photo height. It also leaves the sky
        // unwanted and opens the horizon panel.
        find<TextView>(R.id.left_link).performClick()
        assertEquals(150, view.horizonLevel)
        assertEquals("landscape", data.landscape.manifest.name)
        assertFalse(view.wantSky() || view.wasSkyAutoMasked)
        assertEquals(EditorPanel.HORIZON_LEVEL, activity.panel)
    }
}
