// Stand-in for the GL engine's UI manager.
package rs.lib.mp.ui.core

abstract class UiManager {
    /** The focus manager. */
    abstract fun focus(): Any
}
