/*
 * Sends messages under the "app" tag, and exceptions, through Logger.
 */
package lib.android

object AppLog {
    @JvmStatic
    fun message(message: String) = Logger.log("app", message)

    @JvmStatic
    fun exception(e: Throwable) = Logger.exception(e)
}
