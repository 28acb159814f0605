package yo.host.ui.landscape.organizer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.view.Menu
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.host.image.PicassoProvider
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.GridView
import android.widget.ImageView
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.host.Host
import yo.host.ui.landscape.LandscapeStorage
import yo.lib.gl.stage.landscape.LandscapeManifest

/** Saves a landscape archive per the contract (photo.jpg, mask.png, manifest.json) in the MY folder. */
fun saveTestArchive(name: String, wantSky: Boolean, photo: Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }): File {
    val file = File(Host.getInstance().landscapeManager.storage.getFolder(LandscapeStorage.FolderType.MY), "$name.zip")
    val manifest = LandscapeManifest().apply { this.name = name; type = "picture"; defaultView.setWantSky(wantSky) }
    ZipOutputStream(file.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("photo.jpg")); photo.compress(Bitmap.CompressFormat.JPEG, 90, zip)
        zip.putNextEntry(ZipEntry("mask.png")); Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip)
        zip.putNextEntry(ZipEntry("manifest.json")); zip.write(manifest.toJson().toString().toByteArray())
    }
    return file
}

fun waitFor(what: String, condition: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out: $what")
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerTest {
    private fun open() = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup()

    private fun thumbs(activity: LandscapeOrganizerActivity): List<ImageView> {
        val grid = activity.findViewById<GridView>(R.id.grid)
        return (0 until grid.childCount).map { grid.getChildAt(it) as ImageView }
    }

    private fun longPress(activity: LandscapeOrganizerActivity, position: Int): Menu {
        val grid = activity.findViewById<GridView>(R.id.grid)
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(position), position, 0)
        return activity.actionMode!!.menu
    }

    @Test
    fun savedLandscapesShowAsThumbnailsMadeFromTheirArchives() {
        val a = saveTestArchive("a", true)
        saveTestArchive("b", false)
        val activity = open().get()
        assertEquals(2, thumbs(activity).size)
        waitFor("thumbnails") { thumbs(activity).all { it.drawable is BitmapDrawable } }
        assertTrue(File(Uri.parse(activity.items[0].thumbnailUrl).path!!).isFile)
        assertEquals(Uri.fromFile(a).toString(), activity.items[0].landscapeId)
    }

    @Test
    fun remoteThumbnailIsSkippedOfflineAndLeavingCancelsPendingLoads() {
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val hits = AtomicInteger()
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            if (ex.requestURI.path == "/b.jpg") release.await()
            ex.sendResponseHeaders(200, jpeg.size.toLong()); ex.responseBody.use { it.write(jpeg) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        fun item(name: String) = LandscapeViewItem("http://127.0.0.1:${server.address.port}/$name").apply {
            thumbnailUrl = "$landscapeId.jpg"; landscapeInfo = LandscapeInfo(landscapeId)
        }
        val controller = open()
        val activity = controller.get()
        val views = List(2) { ImageView(activity) }
        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val online = activity.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        activity.loader.load(0, item("a"), LandscapeOrganizerActivity.ThumbView(views[0]))
        assertNull(views[0].drawable)
        network.setActiveNetworkInfo(online)
        activity.loader.load(0, item("a"), LandscapeOrganizerActivity.ThumbView(views[0]))
        activity.loader.load(1, item("b"), LandscapeOrganizerActivity.ThumbView(views[1]))
        waitFor("a loaded, b asked") { views[0].drawable is BitmapDrawable && hits.get() == 2 }
        controller.pause().stop().destroy()
        release.countDown()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(50) }
        server.stop(0)
        assertFalse(views[1].drawable is BitmapDrawable)
    }

    @Test
    fun thumbnailCacheIsClearedWhenDisposeTimerFiresUnlessNewOrganizerOpened() {
        saveTestArchive("a", true)
        val picasso = PicassoProvider.getPicasso()
        var controller = open()
        waitFor("thumbnail") { thumbs(controller.get())[0].drawable is BitmapDrawable }
        val cached = picasso.snapshot.size
        controller.pause().stop().destroy()
        controller = open()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertEquals(cached, picasso.snapshot.size)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertTrue(picasso.snapshot.size < cached)
    }

    private fun assertGrid(size: Int, columns: Int) {
        val grid = open().get().findViewById<GridView>(R.id.grid)
        assertEquals(size, grid.requestedColumnWidth)
        assertEquals(columns, grid.numColumns)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    fun thumbnailSizeAndColumnsFitAPhone() {
        assertGrid(100, 3)
        // 3.78 columns of 100: a fourth one is made room for
        RuntimeEnvironment.setQualifiers("w410dp-h731dp")
        assertGrid(89, 4)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1240dp-h800dp-land-mdpi")
    fun thumbnailSizeFitsTheWidthOfATabletInLandscape() = assertGrid(99, 8)

    @Test
    fun longPressShowsTheActionsThatOpenTheEditorAtTheirPanel() {
        val a = saveTestArchive("a", true)
        saveTestArchive("b", false)
        val activity = open().get()
        val app = shadowOf(activity)
        val tint = activity.getColor(R.color.grey_icon_tint)
        val actions = listOf(16777216 to "outline", 268435456 to "edit", 1048576 to "horizon", 65536 to "crop")
        var menu = longPress(activity, 0)
        assertEquals(listOf("Sky edge", "Edit", "Horizon level", "Crop"), actions.map { menu.findItem(it.first).title.toString() })
        for ((id, action) in actions) {
            val icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)
            menu.findItem(id).icon!!.apply { setBounds(0, 0, 24, 24) }.draw(Canvas(icon))
            assertEquals(tint, icon.getPixel(12, 12))
            assertTrue(menu.findItem(id).isVisible)
            menu.performIdentifierAction(id, 0)
            val intent = app.nextStartedActivity
            assertEquals("app.valdero.EraserActivity", intent.component!!.className)
            assertEquals(Uri.fromFile(a).toString(), intent.getStringExtra("landscapeId"))
            assertEquals(action, intent.getStringExtra("action"))
            menu = longPress(activity, 0)
        }
        menu = longPress(activity, 1)
        assertEquals(listOf(false, true, false, true), actions.map { menu.findItem(it.first).isVisible })
        assertEquals("Cut out the sky", menu.findItem(268435456).title)
        // a tap opens the preview
        val grid = activity.findViewById<GridView>(R.id.grid)
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        assertNull(app.nextStartedActivity.getStringExtra("action"))
    }

    @Test
    fun shareSendsTheLandscapeFileThroughTheFileProvider() {
        val a = saveTestArchive("a", true)
        val activity = open().get()
        longPress(activity, 0).performIdentifierAction(R.id.action_share, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/yowindow", send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://yo.app.fileprovider/landscapes/my/a.zip", stream.toString())
        assertArrayEquals(a.readBytes(), activity.contentResolver.openInputStream(stream)!!.readBytes())
        assertEquals("YoWindow Weather | Landscape", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("YoWindow Weather app required"))
        assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT)!!.contains("<a href="))
    }
}
