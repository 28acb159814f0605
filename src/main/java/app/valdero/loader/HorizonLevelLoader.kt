package app.valdero.loader

import android.content.Context

import androidx.loader.content.AsyncTaskLoader

import app.obrorio.util.EraserLog
import app.valdero.choice.BaseEraserFragment
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest

/**
 * Reads the horizon level stored in the saved archive of the landscape being edited and puts it
 * in the editor's manifest (the editor is [context], the fragments' host). Delivers the level,
 * or null when none is stored; then the manifest keeps the level it has.
 */
class HorizonLevelLoader(context: Context?) : AsyncTaskLoader<Any>(checkNotNull(context)) {
    /**
     * The context must be the editor host; any other context makes construction throw here.
     */
    private val host = context as BaseEraserFragment.EditorHost
    private var landscapeId: String? = null

    fun setLandscapeId(id: String?) {
        landscapeId = id
    }

    override fun onStartLoading() {
        // Loads again each time loading starts; an earlier result is not reused.
        forceLoad()
    }

    override fun loadInBackground(): Any? {
        // No id, or no local archive, gives null, the same as no stored level.
        val path = LandscapeInfo(landscapeId ?: return null).getLocalPath() ?: return null
        return try {
            val view = LandscapeManifest.readArchive(path)?.getDefaultView() ?: return null
            if (view.isHorizonLevelSet()) view.getHorizonLevel() else null
        } catch (e: Exception) {
            EraserLog.logException(e)
            null
        }
    }

    override fun deliverResult(data: Any?) {
        // Only an Int updates the manifest, before the result goes on to listeners; null leaves
        // the manifest's level as it is.
        if (data is Int) {
            host.getPhotoData()?.landscape?.getManifest()?.getDefaultView()?.setHorizonLevel(data)
        }
        super.deliverResult(data)
    }
}
