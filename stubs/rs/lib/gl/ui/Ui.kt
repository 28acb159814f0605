// Stand-in for the GL engine's Android UI manager and focus manager.
package rs.lib.gl.ui

import rs.lib.mp.ui.core.UiManager
import rs.lib.platform.KeyEventData
import yo.lib.mp.gl.stage.TexturesRepoHolder

class AndroidUiManager(val stage: TexturesRepoHolder) : UiManager() {
    private val focusManager = UiFocusManager()

    override fun focus(): Any = focusManager
}

/** Keeps the keys it is given; no control holds focus here, so none is consumed. */
class UiFocusManager {
    val keys = ArrayList<KeyEventData>()

    fun handleKey(e: KeyEventData): Boolean {
        keys.add(e)
        return false
    }
}
