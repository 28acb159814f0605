package yo.host.ui.landscape.organizer.actionmode

import rs.lib.mp.i18n.Translations
import yo.host.ui.landscape.view.LandscapeViewItem

/** The action mode of one selected landscape: which of its actions show, and their titles. */
class ActionModeState(@JvmField val item: LandscapeViewItem) {
    /** Action ids are bit flags; the mask holds the visible ones. */
    class Actions(private val mask: Int) {
        /**
         * Infix `and` binds tighter than `!=`, so this reads (mask and id) != 0.
         */
        fun isVisible(id: Int): Boolean = mask and id != 0
    }

    /**
     * A null info, manifest or view counts as no sky.
     */
    private val wantSky = item.landscapeInfo?.manifest?.defaultView?.wantSky() == true

    // Sky edge and horizon level need a sky.
    @JvmField
    val actions = Actions(EDIT or CROP or if (wantSky) OUTLINE or HORIZON_LEVEL else 0)

    fun getActionTitle(id: Int): String {
        // Without a sky, Edit is offered as cutting the sky out.
        if (id == EDIT && !wantSky) return Translations.get("Cut out the sky")
        return getTitle(id)
    }

    companion object {
        /**
         * Each id is a single bit, so ids combine with or: EDIT or CROP = 268500992.
         */
        const val OUTLINE = 16777216
        const val EDIT = 268435456
        const val HORIZON_LEVEL = 1048576
        const val CROP = 65536

        fun getTitle(id: Int): String = Translations.get(
            when (id) {
                OUTLINE -> "Sky edge"
                EDIT -> "Edit"
                HORIZON_LEVEL -> "Horizon level"
                CROP -> "Crop"
                else -> throw IllegalArgumentException("Unknown action $id")
            }
        )
    }
}
