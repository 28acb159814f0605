/*
 * Reports whether the device is offline, using the connectivity service from Platform's
 * application context.
 */
package rs.lib.mp.network

import android.content.Context
import android.net.ConnectivityManager
import rs.lib.mp.Platform

object NetworkState {
    /** True when the device has no connected network. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isOffline(): Boolean {
        val manager = Platform.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If there is no active network, the result is null, which also counts as offline.
        return manager.activeNetworkInfo?.isConnected != true
    }
}
