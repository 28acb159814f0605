/*
 * Hands out the shared main-thread ThreadController, which ThreadController creates lazily.
 */
package rs.lib.mp

import lib.android.ThreadController

object RsSystem {
    @JvmStatic
    fun getThreadController(): ThreadController = ThreadController.instance
}
