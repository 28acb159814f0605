/*
 * Runs the landscape editor around the PhotoData held by EraserViewModel. onCreate wires the view
 * model's callbacks, then open() builds that PhotoData from the intent and picks the first screen.
 * Every screen change goes through showScreen, which loads a missing photo and swaps the fragment
 * in one container. It names back stack entries after panels so back() can restore panel. Screens
 * reach the photo and the editor's actions through the EditorHost methods here.
 */
package app.valdero

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.valdero.choice.BaseEraserFragment
import app.valdero.choice.CropFragment
import app.valdero.choice.EraserChoiceFragment
import app.valdero.choice.HorizonLevelFragment
import app.valdero.choice.LandscapePreviewFragment
import app.valdero.choice.SkyEdgeFragment
import app.valdero.choice.SkyEditorFragment
import yo.app.R
import yo.eraser.viewmodel.EditorPanel
import yo.eraser.viewmodel.EraserViewModel
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.valdero.core.PhotoData
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * The landscape editor: opened on a photo's Uri (intent data), or on a saved landscape
 * ([EXTRA_LANDSCAPE_ID], [EXTRA_ACTION]). It shows the screen of each panel the view model names.
 */
class EraserActivity : AppCompatActivity(), BaseEraserFragment.EditorHost {
    private lateinit var viewModel: EraserViewModel
    private lateinit var progress: View
    private val options = BaseEraserFragment.EditorOptions()
    private var saved = false

    /** The panel shown; null for the preview. */
    var panel: EditorPanel? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.addView(FrameLayout(this).apply { id = R.id.eraser_content })
        progress = ProgressBar(this).apply { id = R.id.eraser_progress; visibility = View.GONE }
        root.addView(progress, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        setContentView(root)
        val prefs = getSharedPreferences("editor", MODE_PRIVATE)
        // Read before the flag is written, so it is true only on the first onCreate with fresh app
        // data; a later recreation already sees started set.
        options.isFirstRun = !prefs.getBoolean("started", false)
        options.trackEvents = options.isFirstRun
        prefs.edit().putBoolean("started", true).apply()

        viewModel = ViewModelProvider(this).get(EraserViewModel::class.java)
        // Screen changes from the view model keep the shown screen for Back; navigation clears the
        // back stack.
        viewModel.onScreenChange = { showScreen(it, true) }
        viewModel.onNavigate = { showScreen(it, false) }
        viewModel.onBack = { back() }
        viewModel.onExit = { finish() }
        viewModel.onErrorListener = { Toast.makeText(this, it.text, Toast.LENGTH_LONG).show() }
        viewModel.onSaveFinish = { success ->
            hideProgress()
            if (success) {
                saved = true
                close()
            }
        }
        viewModel.onViewCreated(intent.extras ?: Bundle())
        // A view model kept across a configuration change may already hold the landscape, and then
        // nothing is reopened.
        if (viewModel.landscape == null) open()
    }

    private fun open() {
        val id = intent.getStringExtra(EXTRA_LANDSCAPE_ID)
        // Without an id the photo is the intent's Uri under a temporary picture landscape, decoded
        // later by the load in showScreen.
        if (id == null) {
            val info = LandscapeInfo("#temp")
            info.manifest = LandscapeManifest().apply { type = "picture" }
            viewModel.landscape = PhotoData(info).apply { photoUri = intent.data }
            showScreen(EditorPanel.ERASER_CHOICE, false)
            return
        }
        val info = LandscapeInfo(id)
        // The id is a Uri whose path is the landscape's zip archive, which readEntry also opens.
        info.manifest = LandscapeManifest.readArchive(Uri.parse(id).path)
        val data = PhotoData(info).apply { photoSource = PhotoData(LandscapeInfo(id)) }
        viewModel.landscape = data
        load(data)
        when (intent.getStringExtra(EXTRA_ACTION)) {
            "edit" -> if (info.manifest.defaultView.wantSky()) viewModel.navigateToEdit() else viewModel.navigateToWelcome()
            "crop" -> viewModel.requestCrop()
            "outline" -> viewModel.requestOutline()
            "horizon" -> showScreen(EditorPanel.HORIZON_LEVEL, false)
            else -> showScreen(null, false)
        }
    }

    /** The screen of a panel, null for the preview. */
    fun createFragment(panel: EditorPanel?): Fragment? = when (panel) {
        // Panels without a branch give null; showScreen then records the panel but keeps the shown
        // screen.
        EditorPanel.ERASER_CHOICE -> EraserChoiceFragment()
        EditorPanel.SKY_EDITOR -> SkyEditorFragment()
        EditorPanel.HORIZON_LEVEL -> HorizonLevelFragment()
        EditorPanel.CROP -> CropFragment()
        EditorPanel.OUTLINE -> SkyEdgeFragment()
        null -> LandscapePreviewFragment.create(viewModel.landscape)
        else -> null
    }

    /** Shows the panel's screen; forward keeps the one shown for Back. */
    private fun showScreen(panel: EditorPanel?, forward: Boolean) {
        // The panel being left names the back stack entry that back() reads when popping it.
        val previous = this.panel
        this.panel = panel
        viewModel.landscape?.let { load(it) }
        val fragment = createFragment(panel) ?: return
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction().replace(R.id.eraser_content, fragment)
        if (!forward) {
            // Queued before the commit below, so the stack is cleared first and the new screen has
            // nothing to go Back to.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else if (fm.findFragmentById(R.id.eraser_content) != null) {
            // Only when a screen is already shown, so the first screen adds no entry.
            transaction.addToBackStack(previous?.name)
        }
        transaction.commit()
    }

    private fun current(): BaseEraserFragment? =
        supportFragmentManager.findFragmentById(R.id.eraser_content) as? BaseEraserFragment

    /** Loads the photo and mask of the photo data where it has none (a new one, or a copy). */
    private fun load(data: PhotoData) {
        // Returns early, so showScreen's load on each change reads files only when the photo is
        // missing.
        if (data.photo != null) return
        val uri = data.photoUri
        val archive = data.photoSource?.landscape?.id
        if (uri != null) {
            decodePhoto(data) { checkNotNull(contentResolver.openInputStream(uri)) }
        } else if (archive != null) {
            // Read into memory once, since decodePhoto needs two fresh streams; a missing
            // photo.jpg throws.
            val photo = checkNotNull(readEntry(archive, "photo.jpg") { it.readBytes() })
            decodePhoto(data) { photo.inputStream() }
            // The mask is decoded mutable and scaled without filtering to stage size, so it lines
            // up with the working photo; no mask.png leaves it null.
            val options = BitmapFactory.Options().apply { inMutable = true }
            // A landscape saved without a sky mask has no mask.png.
            data.mask = readEntry(archive, "mask.png") { BitmapFactory.decodeStream(it, null, options) }
                ?.let { Bitmap.createScaledBitmap(it, data.stage.width, data.stage.height, false) }
        }
        // Any loaded photo gets a mask, a new ARGB_8888 one of stage size if none was read.
        if (data.photo != null && data.mask == null) {
            data.mask = Bitmap.createBitmap(data.stage.width, data.stage.height, Bitmap.Config.ARGB_8888)
        }
    }

    /** Decodes the photo at a working size whose longer side is at most [MAX_SIZE]. */
    private fun decodePhoto(data: PhotoData, open: () -> InputStream) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        var scale = 1
        // Example: 4000 x 3000 gives 4000 > 1920 and 2000 > 1920, so scale is 4, about 1000 x 750.
        // Unreadable input leaves bounds at -1, scale stays 1 and the null decode below throws.
        while (maxOf(bounds.outWidth, bounds.outHeight) / scale > MAX_SIZE) scale *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = scale }
        val photo = checkNotNull(open().use { BitmapFactory.decodeStream(it, null, options) })
        // scale is the sample factor from original to working pixels; masks are made at stage
        // size.
        data.scale = scale
        data.photo = photo
        data.stage = Size(photo.width, photo.height)
    }

    /**
     * Opens the archive afresh for each entry and closes it afterwards; a missing entry gives
     * null.
     */
    private fun <T> readEntry(id: String, name: String, read: (InputStream) -> T): T? =
        ZipFile(Uri.parse(id).path).use { zip -> zip.getEntry(name)?.let { zip.getInputStream(it).use(read) } }

    override fun getPhotoData(): PhotoData? = viewModel.landscape

    override fun showPanel(panel: EditorPanel) = viewModel.onForwardClick(panel)

    override fun openPanel(panel: EditorPanel) = showPanel(panel)

    override fun commitMask() {
        val data = checkNotNull(viewModel.landscape)
        // The old mask is recycled before it is replaced, so nothing may keep drawing it.
        data.mask?.recycle()
        data.mask = data.obroRio.copy(Bitmap.Config.ARGB_8888, true)
        data.commit()
        showPanel(EditorPanel.ERASER_CHOICE)
    }

    /** Skip: on to the stage after the sky editor. */
    override fun goToNextStage() = showPanel(EditorPanel.SKY_EDITOR)

    override fun discardPhoto() = viewModel.revertToParent()

    override fun refresh() {
        val data = viewModel.landscape ?: return
        load(data)
        // Only a screen with a view gets the photo here; others get it from
        // BaseEraserFragment.onStart.
        current()?.takeIf { it.view != null }?.onPhotoDataLoaded(data)
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun getEditorOptions() = options

    override fun getLandscapeId(): String? = intent.getStringExtra(EXTRA_LANDSCAPE_ID)

    override fun isSaved() = saved

    override fun exit() {
        // Ignored while a save runs; onSaveFinish hides the progress and closes only on success.
        if (viewModel.isSaveRunning()) return
        showProgress()
        viewModel.saveLandscape()
    }

    override fun markDone() = setResult(RESULT_OK)

    override fun markCanceled() = setResult(RESULT_CANCELED)

    override fun close() = finish()

    @Deprecated("Back goes to the screen, then to the view model")
    override fun onBackPressed() {
        // The screen takes Back first; otherwise the view model decides, possibly through onBack.
        if (current()?.onBackPressed() == true) return
        viewModel.onBackPressed()
    }

    private fun back() {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount == 0) {
            finish()
            return
        }
        val name = fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name
        // Popped at once, so current() below already returns the restored screen.
        fm.popBackStackImmediate()
        // A null name means the preview, whose panel was null when the entry was made.
        panel = name?.let { EditorPanel.valueOf(it) }
        current()?.onShownAgain()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            @Suppress("DEPRECATION")
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
        const val EXTRA_ACTION = "action"
        private const val MAX_SIZE = 1920
    }
}
