/*
 * Writes to the Android log: debug and error lines under a caller's tag or the default tag,
 * warnings with a trace, and exceptions.
 */
package lib.android

import android.util.Log

/** The app's log; EraserLog and AppLog write through it. */
object Logger {
    private const val TAG = "yo"

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun error(message: String) = error(TAG, message)

    @JvmStatic
    fun stackTrace(message: String) {
        // The new Exception is only logged, never thrown; it records the caller's stack.
        Log.w(TAG, message, Exception(message))
    }

    @JvmStatic
    fun exception(e: Throwable) {
        Log.e(TAG, e.message, e)
    }
}
