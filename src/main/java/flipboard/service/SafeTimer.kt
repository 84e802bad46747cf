/*
 * Daemon timer whose two schedule overloads catch IllegalStateException, which java.util.Timer
 * throws for a cancelled timer or for a task already scheduled or cancelled. Each caught failure
 * is logged and dropped until a running count reaches ten, and from then on it is rethrown. Other
 * Timer scheduling methods are not overridden and throw as usual.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLog
import java.util.Timer
import java.util.TimerTask

/**
 * Timer that ignores scheduling failures until too many of them have happened.
 */
class SafeTimer internal constructor() : Timer("shared-timer", true) {
    /**
     * Counts failures over the timer's whole lifetime and is never reset.
     */
    private var exceptionCount = 0
    private val maxExceptions = 10

    private fun handleException(e: IllegalStateException) {
        // Because of the pre-increment, failures one to nine are logged and dropped, while the
        // tenth and every later one is rethrown.
        if (++exceptionCount >= maxExceptions) {
            throw e
        }
        if (FlipLog.MAIN.isEnabled) {
            Log.w(FlipLog.tag, "ignoring timer exception $exceptionCount", e)
        }
    }

    override fun cancel() {
        super.cancel()
    }

    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (e: IllegalStateException) {
            handleException(e)
        }
    }

    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        try {
            super.schedule(task, delay, period)
        } catch (e: IllegalStateException) {
            handleException(e)
        }
    }
}
