// Stand-in for the weather host's time model: the moment shown for a location, its local time and
// the day's sunrise, worked out with the standard sunrise equation and solar position.
package yo.lib.mp.model.location.moment

import java.util.Date
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import yo.lib.mp.model.location.LocationModel

class MomentModel(val location: LocationModel, name: String) {
    private val info = checkNotNull(location.info) { "No location selected" }
    private val moment = Moment(info.timeZone)

    fun getMoment() = moment

    /** The day of the moment's local date. */
    fun getDayInfo(): DayInfo {
        val day = floor(moment.getLocalTime() / DAY.toDouble()).toLong() * DAY
        val noon = day + DAY / 2 - info.timeZone.getOffset(day)
        return DayInfo(Sun.sunrise(noon, info.latitude, info.longitude)?.let { Date(it) })
    }

    /** The sun's height above the horizon at the moment, in degrees. */
    fun sunElevation() = Sun.elevation(moment.time, info.latitude, info.longitude)

    fun apply() = moment.apply()

    fun dispose() {
    }
}

/** UTC time; the local setters take effect on apply(). */
class Moment(private val timeZone: TimeZone) {
    var time = System.currentTimeMillis()
        private set
    private var pending: Long? = null

    fun getTimeZone() = timeZone

    fun getLocalTime() = time + timeZone.getOffset(time)

    fun setLocalTime(ms: Long) {
        pending = ms - timeZone.getOffset(ms - timeZone.rawOffset)
    }

    /** Keeps the local date and sets the time of day, e.g. 6.5 for 06:30. */
    fun setLocalRealHour(hour: Float) {
        setLocalTime(floor(getLocalTime() / DAY.toDouble()).toLong() * DAY + (hour * 3600000f).toLong())
    }

    fun apply() {
        pending?.let { time = it }
        pending = null
    }
}

class DayInfo(private val sunrise: Date?) {
    /** Null when the sun does not rise that day (polar night or day). */
    fun getSunrise() = sunrise
}

private const val DAY = 86400000L

internal object Sun {
    private const val RAD = PI / 180

    private fun julian(ms: Long) = ms / DAY.toDouble() + 2440587.5

    private fun ms(julian: Double) = ((julian - 2440587.5) * DAY).toLong()

    fun sunrise(noonMs: Long, lat: Double, lon: Double): Long? {
        val n = Math.round(julian(noonMs) - 2451545.0)
        val mean = n - lon / 360
        val m = (357.5291 + 0.98560028 * mean) % 360 * RAD
        val c = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m)
        val l = (m / RAD + c + 180 + 102.9372) % 360 * RAD
        val transit = 2451545.0 + mean + 0.0053 * sin(m) - 0.0069 * sin(2 * l)
        val dec = asin(sin(l) * sin(23.4397 * RAD))
        val cosW = (sin(-0.833 * RAD) - sin(lat * RAD) * sin(dec)) / (cos(lat * RAD) * cos(dec))
        if (cosW < -1 || cosW > 1) return null
        return ms(transit - acos(cosW) / RAD / 360)
    }

    fun elevation(ms: Long, lat: Double, lon: Double): Double {
        val d = julian(ms) - 2451545.0
        val g = (357.529 + 0.98560028 * d) * RAD
        val l = (280.459 + 0.98564736 * d + 1.915 * sin(g) + 0.02 * sin(2 * g)) * RAD
        val e = (23.439 - 0.00000036 * d) * RAD
        val ra = atan2(cos(e) * sin(l), cos(l))
        val dec = asin(sin(e) * sin(l))
        val hourAngle = (280.46061837 + 360.98564736629 * d + lon) * RAD - ra
        return asin(sin(lat * RAD) * sin(dec) + cos(lat * RAD) * cos(dec) * cos(hourAngle)) / RAD
    }
}
