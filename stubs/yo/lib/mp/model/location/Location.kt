// Stand-in for the weather host's location model: locations by GeoNames id, from a small table of
// the ids the app names.
package yo.lib.mp.model.location

import java.util.TimeZone
import rs.lib.mp.Callback

class LocationInfo(val id: String, name: String, val latitude: Double, val longitude: Double, val timeZone: TimeZone)

class LocationManager {
    private val known = listOf(
        LocationInfo("2640729", "Oxford", 51.75222, -1.25596, TimeZone.getTimeZone("Europe/London")),
    ).associateBy { it.id }

    fun getInfo(id: String): LocationInfo = requireNotNull(known[id]) { "Unknown location id $id" }
}

class LocationModel(val manager: LocationManager, name: String) {
    var info: LocationInfo? = null
        private set

    fun selectLocation(id: String, callback: Callback) {
        info = manager.getInfo(id)
        callback.run()
    }

    fun dispose() {
    }
}
