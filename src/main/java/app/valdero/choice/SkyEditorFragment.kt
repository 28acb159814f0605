/*
 * Inflates the sky editor layout and wires three links. The toggle's checked state goes to the
 * mask view's clearSky flag, and the button asks the navigator to open the sky editor panel. Photo
 * data, once loaded, is handed to the same mask view.
 */
package app.valdero.choice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import rs.lib.mp.i18n.Localization
import yo.app.R
import yo.eraser.viewmodel.EditorPanel
import yo.valdero.core.PhotoData
import yo.valdero.ui.view.SkyMaskView

/** The sky editor: a finger marks sky in the mask, or restores land with the toggle on. */
class SkyEditorFragment : BaseEraserFragment("SkyEditorFragment") {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sky_editor_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val maskView = view.findViewById<SkyMaskView>(R.id.sky_mask_view)
        // Only changes of the toggle set clearSky; the toggle's first state is not copied to the
        // mask view.
        view.findViewById<CompoundButton>(R.id.sky_mode).setOnCheckedChangeListener { _, checked -> maskView.clearSky = checked }
        view.findViewById<View>(R.id.button).setOnClickListener { getNavigator().openPanel(EditorPanel.SKY_EDITOR) }
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        // requireView() throws if the data arrives while no view exists, such as before
        // onViewCreated.
        requireView().findViewById<SkyMaskView>(R.id.sky_mask_view).photoData = photoData
    }

    /**
     * Translations returns the English key itself, so the title is "Edit sky".
     */
    override fun getTitle(): String = Localization.translate("Edit sky")
}
