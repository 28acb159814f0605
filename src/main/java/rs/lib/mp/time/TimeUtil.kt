package rs.lib.mp.time

import java.util.TimeZone

/**
 * 3600000 is milliseconds per hour; an offset of 5 h 30 min gives 5.5.
 */
object TimeUtil {
    /** The zone's offset from UTC at this moment, in hours. */
    @JvmStatic
    fun getTimeZoneOffset(timeZone: TimeZone): Float = timeZone.getOffset(System.currentTimeMillis()) / 3600000f

    /** Hours to milliseconds. */
    @JvmStatic
    fun toMillis(hours: Float): Long = (hours * 3600000f).toLong()
}
