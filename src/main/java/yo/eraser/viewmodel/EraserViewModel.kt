/*
 * Drives a photo landscape editor: it holds the PhotoData being edited, turns panel requests into
 * calls to the UI callbacks, and saves the photo. A save builds a CompositeTask in saveLandscape.
 * It holds either a direct SaveLandscapeTask or a FindLandscapeNameTask, whose finish listener
 * then appends a SaveLandscapeTask under the name found. The saveTask field is non-null while that
 * composite runs, and isSaving mirrors it for observers. navigateToWelcome and navigateToEdit can
 * swap the edited photo for a new copy, revertToParent swaps it back, and onCleared drops the
 * callbacks and releases photos that are no longer needed.
 */
package yo.eraser.viewmodel

import android.os.Bundle

import androidx.lifecycle.ViewModel

import common.app.AppFlags
import common.app.AppSession

import rs.lib.mp.ErrorReporter
import rs.lib.mp.RsRuntime
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

import app.obrorio.util.EraserLog
import yo.host.Host
import yo.host.options.store.OptionsStore
import yo.host.ui.landscape.LandscapeStorage
import yo.host.ui.landscape.common.model.ErrorMessage
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.gl.stage.landscape.LandscapeViewManifest
import yo.valdero.core.PhotoData
import yo.valdero.core.SaveLandscapeTask

class EraserViewModel : ViewModel() {
    @JvmField
    var onScreenChange: ((screen: EditorPanel) -> Unit)? = null

    @JvmField
    var onNavigate: ((screen: EditorPanel) -> Unit)? = null

    @JvmField
    var onBack: (() -> Unit)? = null

    @JvmField
    var onExit: (() -> Unit)? = null

    @JvmField
    var onErrorListener: ((message: ErrorMessage) -> Unit)? = null

    /**
     * The photo being edited; navigation may replace it with a copy made by createCopy, and
     * revertToParent may replace it with its parent.
     */
    @JvmField
    var landscape: PhotoData? = null

    private var backupLandscape: PhotoData? = null
    /**
     * Starts empty and is replaced in onViewCreated; only EXTRA_REMOVE_SOURCE is read from it,
     * with false when absent.
     */
    private var arguments: Bundle = Bundle()
    /**
     * Set just before the composite starts and cleared when it finishes; taskListener appends the
     * real save step to it.
     */
    private var saveTask: CompositeTask? = null
    @JvmField
    val isSaving = ObservableValue(false)
    @JvmField
    var onSaveFinish: ((success: Boolean) -> Unit)? = null
    fun onViewCreated(params: Bundle) {
        arguments = params
        AppSession.getInstance().onUiCreated()
    }

    fun requestCrop() {
        onScreenChange?.invoke(EditorPanel.CROP)
    }

    fun requestRotate() {
        onScreenChange?.invoke(EditorPanel.ROTATE)
    }

    fun requestOutline() {
        onScreenChange?.invoke(EditorPanel.OUTLINE)
    }

    fun isSaveRunning(): Boolean {
        return saveTask != null
    }

    fun discardSaveTask() {
        // Does not stop the save; if one is running, the edited photo is released and saveTask
        // cleared once it finishes, and with no save running nothing happens.
        saveTask?.onFinishSignal?.add { landscape?.apply { release() }; saveTask = null }
    }

    fun saveLandscape() {
        EraserLog.log(TAG, "saveLandscape")
        // Only one save may run at a time; a second call before the first finishes throws.
        if (saveTask != null) {
            throw IllegalStateException("Save task already running")
        }
        if (!checkStorageAvailable()) {
            // Storage failure was already reported by checkStorageAvailable, so isSaving never
            // turns true here.
            onSaveFinish?.invoke(false)
            return
        }
        val landscape = checkNotNull(landscape)
        isSaving.setValue(true)
        val localTask = CompositeTask()
        // A photo with no parent that needs a source copy must get a free name first, so only the
        // name lookup is queued now; otherwise the photo is saved at once with a null name.
        if (landscape.parent == null && landscape.needsSourceCopy()) {
            val findNameTask = FindLandscapeNameTask()
            findNameTask.onFinishSignal.add(taskListener)
            localTask.add(findNameTask, false, "successive")
        } else {
            localTask.add(SaveLandscapeTask(landscape, null))
        }
        // Assigned before start so that taskListener's checkNotNull(saveTask) holds and the save
        // step can be appended to this composite.
        saveTask = localTask
        localTask.onFinishSignal.add {
            EraserLog.log(TAG, "saveLandscape: success=${localTask.isSuccess}")
            saveTask = null
            isSaving.setValue(false)
            if (!localTask.isSuccess) {
                onErrorListener?.invoke(ErrorMessage(RsLocale.get("Error"), true))
            }
            onSaveFinish?.invoke(localTask.isSuccess)
        }
        localTask.start()
    }

    /**
     * Always reports the back press as handled, leaving the action to onBack.
     */
    fun onBackPressed(): Boolean {
        onBack?.invoke()
        return true
    }

    fun onSaveInstanceState(outState: Bundle, requiresBackup: Boolean) {
        EraserLog.log(TAG, "onSaveInstanceState: requiresBackup=%b", requiresBackup)
        // Marking the photo keeps onCleared from releasing it while it has a backup.
        if (requiresBackup && this.landscape != null) {
            this.landscape!!.requiresBackup = true
        }
        outState.putParcelable(EXTRA_PHOTO_DATA, this.landscape)
        outState.putBoolean(EXTRA_IS_SAVING, isSaveRunning())
    }

    fun onBackClick() {
        onBack?.invoke()
    }

    fun onCancel() {
        onBack?.invoke()
    }

    fun onCloseClick() {
        onExit?.invoke()
    }

    fun navigateToWelcome() {
        EraserLog.log(TAG, "onNavigateToWelcome")
        val landscape = landscape ?: return
        val manifest = landscape.info.defaultView.manifest
        // Precondition: the default view must not want sky, otherwise check throws
        // IllegalStateException.
        check(!manifest.wantSky())
        replaceWithCopy()
        onNavigate?.invoke(EditorPanel.ERASER_CHOICE)
    }

    private fun replaceWithCopy() {
        val source = landscape ?: return
        // The original is kept, photo and all, for a revert, and released in onCleared.
        backupLandscape = source
        var dest = createCopy(source)
        dest.info.manifest.name = source.info.manifest.name
        landscape = dest
    }

    fun navigateToEdit() {
        EraserLog.log(TAG, "onNavigateToEdit")
        val source = landscape ?: return
        val manifest = source.info.defaultView.manifest
        // Only an auto-masked sky leads to a copy; otherwise the editor opens on the same photo.
        if (manifest.wasSkyAutoMasked) {
            // The source photo is backed up before the copy is made and becomes the edited photo.
            source.backupPhoto()
            val dest = createCopy(source)
            landscape = dest
            dest.cropInfo = source.cropInfo
            dest.rotationInfo = source.rotationInfo
            dest.outlineInfo = source.outlineInfo
            dest.horizonInfo = source.horizonInfo
            dest.eraserInfo = source.eraserInfo
            val sourceManifest = source.info.manifest
            val destManifest = dest.info.manifest
            destManifest.name = sourceManifest.name
            // Views are rebuilt one per source view, each wanting sky and keeping only the source
            // horizon level; for example, two source views give two new views with their levels.
            destManifest.views.clear()
            val sourceViews = sourceManifest.views
            val destViews = destManifest.views
            for (sourceView in sourceViews) {
                var destView = LandscapeViewManifest(destManifest)
                destView.setWantSky(true)
                destView.horizonLevel = sourceView.horizonLevel
                destViews.add(destView)
            }
            // Orientation info is copied for orientations 1 and 2, and any the source lacks is
            // skipped.
            val orientations = intArrayOf(1, 2)
            for (orientation in orientations) {
                val oi = source.info.manifest.getOrientationInfo(orientation) ?: continue
                dest.info.manifest.setOrientationInfo(orientation, oi)
            }
        }
        onNavigate?.invoke(EditorPanel.SKY_EDITOR)
    }

    fun onForwardClick(screen: EditorPanel) {
        EraserLog.log(TAG, "onForwardClick: $screen")
        navigateNext(screen)
    }

    fun revertToParent() {
        // Without a photo or a parent nothing changes; otherwise the copy is released and the
        // parent becomes the edited photo again.
        val landscape = landscape ?: return
        val parent = landscape.parent ?: return
        landscape.release()
        this.landscape = parent
    }

    override fun onCleared() {
        onScreenChange = null
        onBack = null
        onExit = null
        onErrorListener = null
        onSaveFinish = null
        isSaving.dispose()
        landscape?.let { photo ->
            if (!this.isSaveRunning() && (photo.backup == null || !photo.requiresBackup)) {
                photo.release()
            }
        }
        // The backup from replaceWithCopy is released unconditionally.
        backupLandscape?.release()
    }

    // Once a free name is found, the actual save is queued under that name.
    private val taskListener: (Event) -> Unit = taskListener@{ event ->
        val task = (event as TaskEvent).task as FindLandscapeNameTask
        EraserLog.log(TAG, "onFindLandscapeNameFinish: name=" + task.result)
        // With no name found, no save step is added to the composite.
        val name = task.result ?: return@taskListener
        // The counter is captured now but stored only if the save step succeeds.
        val savedAuthorLandscapeCounter: Long = task.landscapeCounter
        checkNotNull(saveTask)
        val source = checkNotNull(landscape)
        source.info.manifest.name = name
        val saveTask = SaveLandscapeTask(source, name)
        saveTask.isRemoveSource = arguments.getBoolean(EXTRA_REMOVE_SOURCE, false)
        saveTask.onFinishSignal.add {
            if (saveTask.isSuccess) {
                OptionsStore.setLong("savedAuthorLandscapeCounter", savedAuthorLandscapeCounter)
            }
        }
        // The local saveTask shadows the field, so this.saveTask is the running composite the step
        // is appended to.
        this.saveTask?.add(saveTask, false, "successive")
    }

    private fun checkStorageAvailable(): Boolean {
        // The folder check only runs when AppFlags.requireStorageFolder is set.
        if (AppFlags.requireStorageFolder) {
            val storage = Host.getInstance().landscapeManager.storage
            val folder = storage.getFolder(LandscapeStorage.FolderType.MY)
            if (folder == null) {
                val uri = OptionsStore.getUri(STORAGE_FOLDER_OPTION)
                // An empty string is reported when no folder Uri is stored.
                val value = if (uri != null) uri.toString() else ""
                ErrorReporter.putString("storage", value)
                ErrorReporter.putBoolean("storageAvailable", storage.isAvailable)
                var message = RsLocale.get("Error")
                message = message + ", storageAvailable=" + storage.isAvailable + ", storage=" + value
                // The exception is reported only outside debug builds, but the error listener is
                // called in both.
                if (!RsRuntime.isDebug) {
                    ErrorReporter.reportException(RuntimeException(message))
                }
                onErrorListener?.invoke(ErrorMessage(message, true))
                return false
            }
        }
        return true
    }

    private fun navigateNext(target: EditorPanel) {
        // For example, ROTATE leads to ERASER_CHOICE, then SKY_EDITOR, HORIZON_LEVEL and CROP;
        // CROP and any other panel not listed throw.
        val next = when (target) {
            EditorPanel.ERASER_CHOICE -> EditorPanel.SKY_EDITOR
            EditorPanel.ROTATE -> EditorPanel.ERASER_CHOICE
            EditorPanel.SKY_EDITOR -> EditorPanel.HORIZON_LEVEL
            EditorPanel.HORIZON_LEVEL -> EditorPanel.CROP
            EditorPanel.OUTLINE -> EditorPanel.HORIZON_LEVEL
            else -> throw IllegalArgumentException("No next screen for $target")
        }
        onScreenChange?.invoke(next)
    }

    companion object {
        private const val TAG = "EraserViewModel"
        private const val EXTRA_IS_SAVING = "extra_is_saving"
        private const val EXTRA_PHOTO_DATA = "extra_photo_data"
        /**
         * Public key that callers put in the Bundle passed to onViewCreated.
         */
        const val EXTRA_REMOVE_SOURCE = "param_remove_source"
        /** The option that holds the storage folder the user chose (a file Uri). */
        const val STORAGE_FOLDER_OPTION = "storageYoWindowFolder"

        // Creates an empty picture landscape that refers to the given source.
        fun createCopy(sourceLandscape: PhotoData): PhotoData {
            // Every copy gets the same fixed id, and its manifest has only the picture type set.
            val info = LandscapeInfo("#temp")
            val lm = LandscapeManifest()
            lm.setType("picture")
            info.setManifest(lm)
            return PhotoData(info, sourceLandscape)
        }
    }
}
