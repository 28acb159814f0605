/*
 * Tests the landscape organizer activity under Robolectric with native graphics, and supplies
 * top-level helpers that the command-line starters reuse. waitFor alternates virtual main-looper
 * time with real sleeps until a condition holds. saveLandscape writes a landscape through
 * SaveLandscapeTask, and open builds the organizer. The tests cover thumbnail loading and cache
 * disposal, grid column sizing, and the intents sent by long-press actions, sharing and taps.
 */
package yo.host.ui.landscape.organizer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.widget.GridView
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import lib.android.DeviceInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import yo.app.R
import yo.host.image.PicassoProvider
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.valdero.core.PhotoData
import yo.valdero.core.SaveLandscapeTask

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun waitFor(condition: () -> Boolean) {
    // Up to 250 rounds of 250 ms virtual time and at least 20 ms real time, so about a minute of
    // virtual and five seconds of real time pass before the test fails.
    repeat(250) { idle(250); if (condition()) return; Thread.sleep(20) }
    fail("timed out")
}

fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

/** Saves a landscape through the app's SaveLandscapeTask: the photo at [photoUri], else a plain one. */
fun saveLandscape(name: String, wantSky: Boolean, photoUri: Uri? = null) {
    val info = LandscapeInfo("#temp").apply { manifest = LandscapeManifest().apply { this.name = name; defaultView.setWantSky(wantSky) } }
    val task = SaveLandscapeTask(PhotoData(info).also { it.photoUri = photoUri; it.photo = bitmap(320, 240) }, name)
    task.start()
    waitFor { task.isFinished }
}

fun open() = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup()

val LandscapeOrganizerActivity.grid get() = findViewById<GridView>(R.id.grid)!!

/**
 * Assumes every grid child is an ImageView; the cast throws otherwise.
 */
fun thumbs(a: LandscapeOrganizerActivity) = (0 until a.grid.childCount).map { a.grid.getChildAt(it) as ImageView }

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerTest {
    private fun longPress(a: LandscapeOrganizerActivity, i: Int) =
        a.grid.onItemLongClickListener.onItemLongClick(a.grid, a.grid.getChildAt(i), i, 0).let { a.actionMode!!.menu }

    @Test
    fun thumbnailsLoadAndStayCachedUntilTheDisposeTimer() {
        saveLandscape("a", true)
        saveLandscape("b", false)
        var controller = open()
        val activity = controller.get()
        // The items' ids end in the archive names a.zip and b.zip, in that order.
        assertEquals(listOf("a.zip", "b.zip"), activity.items.map { Uri.parse(it.landscapeId).lastPathSegment })
        // no thumbnail files yet: made from the archives
        waitFor { thumbs(activity).count { it.drawable is BitmapDrawable } == 2 }
        // a remote thumbnail: skipped offline, asked online, cancelled on leaving
        var asked = 0
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler blocks on the latch, so the request stays in flight until the test releases
        // it after destroying the activity.
        server.createContext("/") { asked++; release.await(); it.sendResponseHeaders(200, 0); bitmap(9, 9).compress(Bitmap.CompressFormat.JPEG, 90, it.responseBody); it.close() }
        server.start()
        val view = ImageView(activity)
        val item = LandscapeViewItem("http://127.0.0.1:${server.address.port}/l").apply { thumbnailUrl = "$landscapeId.jpg"; landscapeInfo = LandscapeInfo(landscapeId) }
        val network = activity.getSystemService(ConnectivityManager::class.java)!!
        // First with no active network, when nothing is fetched and the view stays empty, then
        // with the original network, when the single request is made.
        for (info in listOf(null, network.activeNetworkInfo)) {
            shadowOf(network).setActiveNetworkInfo(info)
            activity.loader.load(0, item, LandscapeOrganizerActivity.ThumbView(view))
            if (info == null) assertNull(view.drawable)
        }
        waitFor { asked == 1 }
        controller.destroy()
        release.countDown()
        // After release the response can arrive, but the activity is already destroyed; the rounds
        // give it time to land, and the assert checks that it never reaches the view.
        repeat(20) { idle(250); Thread.sleep(50) }
        server.stop(0)
        assertFalse(view.drawable is BitmapDrawable)
        val picasso = PicassoProvider.getPicasso()
        val cached = picasso.snapshot.size
        // While an organizer is open, the Picasso cache survives 11 minutes; once it is destroyed,
        // the same wait lets the dispose timer shrink the cache.
        controller = open()
        idle(11 * 60_000)
        assertEquals(cached, picasso.snapshot.size)
        controller.destroy()
        idle(11 * 60_000)
        assertTrue(picasso.snapshot.size < cached)
    }

    @Test
    fun eachFinishedRemoteThumbnailUpdatesTheList() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, 0); bitmap(9, 9).compress(Bitmap.CompressFormat.JPEG, 90, it.responseBody); it.close() }
        server.start()
        val activity = open().get()
        var updates = 0
        activity.loader.updateSignal.add { updates++ }
        // Each remote thumbnail that finishes fires updateSignal once, so the count reaches n
        // after the n-th item.
        for (n in 1..2) {
            val item = LandscapeViewItem("http://127.0.0.1:${server.address.port}/u$n").apply { thumbnailUrl = "$landscapeId.jpg"; landscapeInfo = LandscapeInfo(landscapeId) }
            activity.loader.load(0, item, LandscapeOrganizerActivity.ThumbView(ImageView(activity)))
            waitFor { updates == n }
        }
        server.stop(0)
    }

    @Test
    fun thumbnailSizeAndColumnsFitTheScreen() {
        fun grid(qualifiers: String, tablet: Boolean): List<Int> {
            // Qualifiers set screen size, orientation and density for the next activity; isTablet
            // is a global flag set alongside.
            RuntimeEnvironment.setQualifiers(qualifiers)
            DeviceInfo.isTablet = tablet
            return open().get().grid.let { listOf(it.requestedColumnWidth, it.numColumns) }
        }
        // a tablet in landscape fits the width; columns still come from the shorter side
        assertEquals(listOf(99, 8), grid("sw800dp-w1240dp-h800dp-land-mdpi", true))
        assertEquals(listOf(100, 3), grid("w360dp-h640dp-port-mdpi", false))
        // 3.78 columns of 100: room is made for a fourth
        assertEquals(listOf(89, 4), grid("w410dp-h731dp-port-mdpi", false))
    }

    @Test
    fun longPressActionsOpenTheEditorAtTheirPanelOrShareAndATapPreviews() {
        saveLandscape("a", true)
        saveLandscape("b", false)
        val activity = open().get()
        val started = shadowOf(activity)
        // Each triple holds a menu item id, the action extra it must send and its title; every
        // action opens EraserActivity for the first item.
        val actions = listOf(Triple(16777216, "outline", "Sky edge"), Triple(268435456, "edit", "Edit"),
            Triple(1048576, "horizon", "Horizon level"), Triple(65536, "crop", "Crop"))
        var menu = longPress(activity, 0)
        for ((id, action, title) in actions) {
            assertEquals(title, menu.findItem(id).title)
            val icon = bitmap(24, 24)
            menu.findItem(id).icon!!.apply { setBounds(0, 0, 24, 24) }.draw(Canvas(icon))
            // The icon is drawn into a 24 px bitmap, and its centre pixel must match the grey tint
            // colour.
            assertEquals(activity.getColor(R.color.grey_icon_tint), icon.getPixel(12, 12))
            assertTrue(menu.findItem(id).isVisible)
            menu.performIdentifierAction(id, 0)
            val intent = started.nextStartedActivity
            assertEquals("app.valdero.EraserActivity", intent.component!!.className)
            assertEquals(activity.items[0].landscapeId, intent.getStringExtra("landscapeId"))
            assertEquals(action, intent.getStringExtra("action"))
            // The item is long-pressed again before each next action, giving a fresh menu.
            menu = longPress(activity, 0)
        }
        // no sky: no sky edge or horizon level
        menu = longPress(activity, 1)
        // For b, saved without sky, the sky edge and horizon level items are hidden and the edit
        // item is retitled for cutting out the sky.
        assertEquals(listOf(false, true, false, true), actions.map { menu.findItem(it.first).isVisible })
        assertEquals("Cut out the sky", menu.findItem(268435456).title)
        // share
        longPress(activity, 0).performIdentifierAction(R.id.action_share, 0)
        val chooser = started.nextStartedActivity
        // The share goes out as a chooser started in a new task, wrapping an application-type send
        // intent for the archive's file-provider URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.type!!.startsWith("application/"))
        assertEquals("content://yo.app.fileprovider/landscapes/my/a.zip", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(" | Landscape"))
        for (extra in listOf(Intent.EXTRA_TEXT, Intent.EXTRA_HTML_TEXT)) assertTrue(send.getStringExtra(extra)!!.contains("https://download.example/app"))
        // a tap opens the preview
        activity.grid.performItemClick(activity.grid.getChildAt(0), 0, 0)
        // Only the missing action extra sets this start apart from the long-press actions.
        assertFalse(started.nextStartedActivity.hasExtra("action"))
    }
}
