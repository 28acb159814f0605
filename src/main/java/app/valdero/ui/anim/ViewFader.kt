package app.valdero.ui.anim

import android.view.View

object ViewFader {
    private const val DURATION_MS = 300L

    /** Fades the view out, then hides it. */
    fun fadeOut(view: View) {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction {
            view.visibility = View.GONE
            // Opaque again once hidden, so the view shows fully when made visible later.
            view.alpha = 1f
        }
    }
}
