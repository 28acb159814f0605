// Stand-in for the app's analytics service, which can't be had here: it keeps the events it is
// given, so the app's code runs and a test can read what was logged.
package rs.lib.mp

object Analytics {
    class Entry(val name: String, val params: Map<String, String>?)

    @JvmField
    val events = ArrayList<Entry>()

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        events.add(Entry(name, params))
    }

    @JvmStatic
    fun logValue(name: String, value: String) {
        events.add(Entry(name, mapOf("value" to value)))
    }
}
