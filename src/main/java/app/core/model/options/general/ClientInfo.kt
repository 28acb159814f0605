package app.core.model.options.general

import android.content.Context
import rs.lib.mp.Platform
import java.util.UUID

/** This installation, as servers know it. */
object ClientInfo {
    /** A random id made on first use and kept in the app's preferences. */
    val clientId: String by lazy {
        val prefs = Platform.getContext().getSharedPreferences("client_info", Context.MODE_PRIVATE)
        // Kotlin's lazy runs this once per process. A stored id is reused; otherwise a new one is
        // returned at once while apply() writes it in the background.
        prefs.getString("client_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("client_id", it).apply() }
    }
}
