// Stand-in for the crash-report service, which can't be had here: it keeps the values and the
// exceptions it is given, so the app's code runs and a test can read what was reported.
package rs.lib.mp

object ErrorReporter {
    @JvmField
    val values = HashMap<String, Any>()

    @JvmField
    val reported = ArrayList<Throwable>()

    @JvmStatic
    fun putString(key: String, value: String) {
        values[key] = value
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    @JvmStatic
    fun reportException(e: Throwable) {
        reported.add(e)
    }

    @JvmStatic
    fun report(e: Throwable) = reportException(e)
}
