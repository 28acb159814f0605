package app.valdero.choice

import android.os.Bundle
import android.widget.SeekBar

import yo.app.R
import yo.valdero.core.PhotoData

/** The horizon level: the photo with its sky cut out, and the line the finger sets. */
class HorizonLevelFragment : PreviewFragment("HorizonLevelFragment") {
    init {
        mode = Mode.MODE_HORIZON_LEVEL
    }
}

/** Pan and crop. */
class CropFragment : PreviewFragment("CropFragment") {
    init {
        mode = Mode.MODE_CROP
    }
}

/** A saved landscape over the live sky; a swipe moves the hour. */
class LandscapePreviewFragment : PreviewFragment("LandscapePreviewFragment") {
    init {
        mode = Mode.MODE_PREVIEW
    }

    companion object {
        /** The stored horizon level goes in the arguments, in working photo pixels. */
        fun create(photoData: PhotoData?) = LandscapePreviewFragment().apply {
            arguments = Bundle().apply {
                val view = photoData?.landscape?.getManifest()?.getDefaultView()
                // The manifest's level divided by the photo's scale, e.g. 1200 / 2 = 600;
                // whole-number division drops any remainder. When no level is set, the key is left
                // out.
                if (view != null && view.isHorizonLevelSet()) putInt("horizonLevel", view.getHorizonLevel() / photoData.scale)
            }
        }
    }
}

/** The sky edge: the photo with its mask's edge blurred by the radius the seek bar sets. */
class SkyEdgeFragment : PreviewFragment("SkyEdgeFragment") {
    /** The manifest's radius, 0..1; 0 is no blur. */
    private var radius = 0f

    init {
        mode = Mode.MODE_BLUR
    }

    override fun onPhotoApplied() {
        val stored = getPhotoData()?.landscape?.getManifest()?.getDefaultView()?.getMaskBlurRadius() ?: return
        // NaN means no radius is stored, so the current radius stays (0 on first show).
        if (!stored.isNaN()) radius = stored
        val seekBar = requireView().findViewById<SeekBar>(R.id.blur_seek_bar)
        // Maps the 0..1 radius onto the bar, e.g. 0.25 with a max of 100 gives 25.
        seekBar.progress = (radius * seekBar.max).toInt()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Setting progress in code also calls this, with fromUser false; only drags change
                // the radius.
                if (!fromUser) return
                radius = progress / bar.max.toFloat()
                redraw()
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        redraw()
    }

    private fun redraw() {
        val data = getPhotoData() ?: return
        // Radius 0..1 becomes 1..25 for the first BlurParams value, e.g. 0.5 gives 13. Zero draws
        // with no params at all.
        val params = if (radius > 0f) BlurParams(1f + radius * 24f, SCALE) else null
        onPreviewReady(applyBlur(data.photo, data.mask, params))
    }

    override fun onBeforeLeave() {
        val data = getPhotoData() ?: return
        val view = data.landscape.getManifest().getDefaultView()
        // A zero radius clears the stored blur rather than saving 0.
        if (radius > 0f) {
            view.setMaskBlurRadius(radius)
            view.setMaskBlurScale(SCALE)
        } else {
            view.resetMaskBlur()
        }
        // Committed only after the view's blur values are set.
        data.commit()
    }

    private companion object {
        const val SCALE = 0.5f
    }
}
