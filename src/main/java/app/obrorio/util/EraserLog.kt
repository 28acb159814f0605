/*
 * Sends editor log calls to Logger: debug, info and logInfo each only call log, and exceptions go
 * straight to Logger.
 */
package app.obrorio.util

import lib.android.Logger

/** The editor's log, written through [Logger]; messages are String.format patterns. */
object EraserLog {
    /**
     * With no args the pattern is logged as is, so a bare % in it is never parsed.
     */
    @JvmStatic
    fun log(tag: String, format: String, vararg args: Any?) =
        Logger.log(tag, if (args.isEmpty()) format else format.format(*args))

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun info(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun logInfo(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun logException(e: Throwable) = Logger.exception(e)
}
