package flipboard.service

import android.util.Log
import flipboard.util.FlipLog

/**
 * Writes each message at debug level when the given log is enabled, using the base tag for the
 * main log and the tag plus the log's name for any other.
 */
internal class LogMessageAction(private val log: FlipLog) : (String) -> Unit {
    override fun invoke(msg: String) {
        if (log.isEnabled) {
            when (log) {
                FlipLog.MAIN -> Log.d(FlipLog.tag, msg)
                else -> Log.d(FlipLog.tag + ": " + log.name, msg)
            }
        }
    }
}
