/*
 * Tests the eraser view model's saving, navigation and state keeping under Robolectric. photo
 * builds a PhotoData whose source is an 80 by 60 JPEG in the cache, with a 40 by 30 photo, a mask
 * with one white pixel, and a default view at horizon level 42. viewModel attaches it and records
 * error texts. save blocks the test thread, pumping the main looper every 5 ms, until onSaveFinish
 * reports.
 */
package yo.eraser.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import common.app.AppFlags
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.ErrorReporter
import rs.lib.mp.Platform
import yo.eraser.viewmodel.EditorPanel.*
import yo.host.options.store.OptionsStore
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.gl.stage.landscape.LandscapeViewManifest
import yo.valdero.core.PhotoData

@RunWith(RobolectricTestRunner::class)
class EraserViewModelTest {
    private val context get() = Platform.getContext()
    private val myFolder get() = File(context.filesDir, "landscapes/my")
    private val errors = ArrayList<String>()

    @After
    fun tearDown() {
        AppFlags.requireStorageFolder = false
    }

    private fun photo(name: String? = null, wantSky: Boolean = true): PhotoData {
        val file = File(context.cacheDir, "src${System.nanoTime()}.jpg")
        file.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val info = LandscapeInfo("#temp")
        info.manifest = LandscapeManifest().apply { this.name = name }
        info.manifest.defaultView.setWantSky(wantSky)
        info.manifest.defaultView.horizonLevel = 42
        return PhotoData(info).apply {
            photoUri = Uri.fromFile(file)
            photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
            mask = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { setPixel(1, 1, Color.WHITE) }
        }
    }

    private fun viewModel(data: PhotoData, params: Bundle = Bundle()) =
        EraserViewModel().apply { landscape = data; onViewCreated(params); onErrorListener = { errors.add(it.text) } }

    private fun save(vm: EraserViewModel, during: () -> Unit = {}): Boolean {
        // during runs after saveLandscape returns but before the looper is pumped, letting a test
        // act while the save is still under way.
        var result: Boolean? = null
        vm.onSaveFinish = { result = it }
        vm.saveLandscape()
        during()
        // Sleeping gives work off the main thread time to run; idle then runs what was posted, so
        // the loop ends once onSaveFinish has been called.
        while (result == null) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!
    }

    @Test
    fun savesNewLandscapesUnderFreeNames() {
        myFolder.mkdirs()
        // With Landscape_1.zip taken, the first save becomes Landscape_2 named Landscape 2 with
        // the counter stored as 2; the next goes to Landscape_3 with counter 3.
        File(myFolder, "Landscape_1.zip").writeText("taken")
        val data = photo()
        val vm = viewModel(data, Bundle().apply { putBoolean(EraserViewModel.EXTRA_REMOVE_SOURCE, true) })
        val savingValues = ArrayList<Any?>()
        vm.isSaving.onChange.add { savingValues.add(it) }
        assertTrue(save(vm))
        // isSaving turns true when the save starts and false when it ends, each change reported
        // once.
        assertEquals(listOf(true, false), savingValues)
        assertEquals(2L, OptionsStore.getLong("savedAuthorLandscapeCounter", 0))
        assertFalse(File(data.photoUri.path!!).exists())
        // The archive keeps the 80 by 60 source rather than the 40 by 30 working photo, and a PNG
        // mask with alpha 255 only where the white pixel was.
        ZipFile(File(myFolder, "Landscape_2.zip")).use { zip ->
            fun bytes(entry: String) = zip.getInputStream(zip.getEntry(entry)).readBytes()
            val photo = bytes("photo.jpg").let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            assertEquals(80 to 60, photo.width to photo.height)
            val mask = bytes("mask.png").let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            assertEquals(40 to 30, mask.width to mask.height)
            assertEquals(255 to 0, Color.alpha(mask.getPixel(1, 1)) to Color.alpha(mask.getPixel(2, 2)))
            val manifest = LandscapeManifest.fromJson(JSONObject(String(bytes("manifest.json"))))
            assertEquals(Triple("Landscape 2", 42, true), manifest.run { Triple(name, defaultView.horizonLevel, defaultView.wantSky()) })
        }
        assertTrue(save(viewModel(photo())))
        assertTrue(File(myFolder, "Landscape_3.zip").exists())
        assertEquals(3L, OptionsStore.getLong("savedAuthorLandscapeCounter", 0))
    }

    @Test
    fun failedSavesReportErrors() {
        // a storage folder is required and none is chosen
        AppFlags.requireStorageFolder = true
        // The error text carries storageAvailable=false and an empty storage value, and the same
        // text reaches ErrorReporter.
        assertFalse(save(viewModel(photo())))
        assertEquals("Error, storageAvailable=false, storage=", errors.single())
        assertEquals("", ErrorReporter.values["storage"])
        assertEquals(errors.single(), ErrorReporter.reported.last().message)

        AppFlags.requireStorageFolder = false
        // A source file that does not exist fails with the plain Error text and leaves the counter
        // at 0.
        val data = photo().apply { photoUri = Uri.fromFile(File(context.cacheDir, "none.jpg")) }
        assertFalse(save(viewModel(data)))
        assertEquals("Error", errors.last())
        assertEquals(0L, OptionsStore.getLong("savedAuthorLandscapeCounter", 0))
    }

    @Test
    fun forwardClicksFollowTheFlow() {
        val vm = viewModel(photo())
        val screens = ArrayList<EditorPanel>()
        vm.onScreenChange = { screens.add(it) }
        // Each forward click names the current panel: eraser choice leads to sky editor, sky
        // editor to horizon level, horizon level to crop, rotate back to eraser choice, and
        // outline to horizon level.
        listOf(ERASER_CHOICE, SKY_EDITOR, HORIZON_LEVEL, ROTATE, OUTLINE).forEach { vm.onForwardClick(it) }
        vm.requestCrop()
        vm.requestRotate()
        vm.requestOutline()
        assertEquals(listOf(SKY_EDITOR, HORIZON_LEVEL, CROP, ERASER_CHOICE, HORIZON_LEVEL, CROP, ROTATE, OUTLINE), screens)
        assertThrows(IllegalArgumentException::class.java) { vm.onForwardClick(CROP) }
    }

    @Test
    fun welcomeAndEditWorkOnCopies() {
        val source = photo("Sea", wantSky = false)
        val vm = viewModel(source)
        val targets = ArrayList<EditorPanel>()
        vm.onNavigate = { targets.add(it) }
        // navigateToWelcome swaps in a copy whose parent is the source, keeping id and name;
        // revertToParent restores the source with its photo bitmap not recycled.
        vm.navigateToWelcome()
        assertSame(source, vm.landscape!!.parent)
        assertEquals("#temp" to "Sea", vm.landscape!!.info.id to vm.landscape!!.info.manifest.name)
        vm.revertToParent()
        assertSame(source, vm.landscape)
        assertEquals(false, source.photo?.isRecycled)
        source.info.manifest.defaultView.setWantSky(true)
        // With wantSky now true, the same call throws, where it passed while wantSky was false.
        assertThrows(IllegalStateException::class.java) { vm.navigateToWelcome() }

        val edited = photo("Hill").apply { cropInfo = Bundle() }
        val manifest = edited.info.manifest
        manifest.defaultView.wasSkyAutoMasked = true
        manifest.views.add(LandscapeViewManifest(manifest).apply { setWantSky(false); horizonLevel = 7 })
        manifest.setOrientationInfo(1, JSONObject().put("x", 1))
        vm.landscape = edited
        // The copy of this auto-masked landscape shares the crop info, keeps both views' horizon
        // levels but makes both want sky, and carries over only the orientation info that was set.
        vm.navigateToEdit()
        val copy = vm.landscape!!
        assertSame(edited, copy.parent)
        assertSame(edited.cropInfo, copy.cropInfo)
        assertEquals("Hill", copy.info.manifest.name)
        assertEquals(listOf(42 to true, 7 to true), copy.info.manifest.views.map { it.horizonLevel to it.wantSky() })
        assertEquals(1, copy.info.manifest.getOrientationInfo(1).getInt("x"))
        assertNull(copy.info.manifest.getOrientationInfo(2))
        copy.info.manifest.defaultView.wasSkyAutoMasked = false
        // Once the copy is no longer marked auto-masked, navigateToEdit keeps it rather than
        // copying again, yet still navigates to the sky editor.
        vm.navigateToEdit()
        assertSame(copy, vm.landscape)
        assertEquals(listOf(ERASER_CHOICE, SKY_EDITOR, SKY_EDITOR), targets)
    }

    @Test
    fun instanceStateKeepsPhotoAndSavingFlag() {
        val vm = viewModel(photo())
        val state = Bundle()
        // The state is captured before the looper is pumped, so the saving flag is still true.
        save(vm) { vm.onSaveInstanceState(state, true) }
        val parcel = Parcel.obtain()
        // The parcel round trip forces real serialization of PhotoData; the class loader lets
        // getParcelable resolve it.
        state.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = PhotoData::class.java.classLoader }
        val data = restored.getParcelable<PhotoData>("extra_photo_data")!!
        assertTrue(restored.getBoolean("extra_is_saving"))
        assertEquals("Landscape 1" to 42, data.info.manifest.name to data.info.manifest.defaultView.horizonLevel)
    }
}
