package common

import android.os.SystemClock

/**
 * Turns an ad view's visibility changes into view sessions: a session begins when the view becomes
 * visible and ends, with its duration, when it stops being visible.
 */
class AdVisibilityObserver(private val listener: Listener) {

    interface Listener {
        /** The view became visible (true) or not (false); returns the new state. */
        fun onVisibilityChanged(visible: Boolean): Boolean

        fun onSessionBegun()

        fun onSessionEnded(duration: Long)
    }

    private var sessionStart = -1L

    fun onVisibilityChanged(visible: Boolean) {
        if (visible && sessionStart < 0) {
            sessionStart = SystemClock.elapsedRealtime()
            listener.onSessionBegun()
        } else if (!visible && sessionStart >= 0) {
            val duration = SystemClock.elapsedRealtime() - sessionStart
            sessionStart = -1
            listener.onSessionEnded(duration)
        }
    }
}
