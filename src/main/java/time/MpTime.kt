/*
 * Wall-clock milliseconds, a zero marker for unset times, and a readable format.
 */
package time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MpTime {
    /** A time stamp that was never set. */
    const val UNSET = 0L

    fun now(): Long = System.currentTimeMillis()

    fun isUnset(ms: Long): Boolean = ms == UNSET

    fun format(ms: Long): String {
        if (isUnset(ms)) return "unset"
        // Formats in the device's default time zone; a zero value never reaches this line.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))
    }
}
