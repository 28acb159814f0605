package rs.lib.mp

import android.content.Context

object DebugFlags {
    @JvmField
    var isDebug = false

    @JvmField
    var isVerbose = false
}

object RsFlags {
    /** Turns on the extended landscape content, such as the ocean's vessel. */
    @JvmField
    var isExtended = false
}

object RsRuntime {
    val isDebug: Boolean
        get() = DebugFlags.isDebug
}

fun interface Callback {
    fun run()
}

object ExceptionUtil {
    @JvmStatic
    fun toText(e: Throwable): String = e.stackTraceToString()
}

/** The application context, set once by whatever starts the app. */
object Platform {
    private var context: Context? = null

    @JvmStatic
    fun setContext(context: Context) {
        // Keeps the application context so that no activity is held; falls back to the given
        // context if that is null.
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context = checkNotNull(context) { "Platform context not set" }
}
