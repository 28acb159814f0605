package yo.host.ui.landscape.organizer

import android.graphics.Bitmap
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

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerTest {
    private fun open() = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup()

    private fun thumbs(activity: LandscapeOrganizerActivity): List<ImageView> {
        val grid = activity.findViewById<GridView>(R.id.grid)
        return (0 until grid.childCount).map { grid.getChildAt(it) as ImageView }
    }

    @Test
    fun savedLandscapesShowAsThumbnailsMadeFromTheirArchives() {
        val a = saveTestArchive("a", true)
        saveTestArchive("b", false)
        val activity = open().get()
        assertEquals(2, thumbs(activity).size)
        waitFor("thumbnails") { thumbs(activity).all { it.drawable is BitmapDrawable } }
        val thumbFile = File(Uri.parse(activity.items[0].thumbnailUrl).path!!)
        assertTrue(thumbFile.isFile)
        assertEquals(Uri.fromFile(a).toString(), activity.items[0].landscapeId)
    }
}
