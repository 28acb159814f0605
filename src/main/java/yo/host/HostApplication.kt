/*
 * Hands the application context to Platform when the process starts, before any activity runs.
 */
package yo.host

import android.app.Application
import rs.lib.mp.Platform

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Platform.setContext(this)
    }
}
