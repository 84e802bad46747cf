/*
 * Formats media durations given in seconds as "m:ss" (or "h:mm:ss").
 */
package app.ads2

import android.text.format.DateUtils

object DurationFormatter {

    @JvmStatic
    fun format(seconds: Long): String = DateUtils.formatElapsedTime(maxOf(seconds, 0L))

    @JvmStatic
    fun format(seconds: Int): String = format(seconds.toLong())
}
