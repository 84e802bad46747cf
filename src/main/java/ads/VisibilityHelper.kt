package ads

import android.os.SystemClock

/**
 * Times how long an ad view stays in the viewport: entering it starts a new view (the listener
 * resets its per-view tracking), leaving it reports the view's duration.
 */
class VisibilityHelper(private val listener: Listener) {

    interface Listener {
        /** The view entered (true) or left (false) the viewport; returns the new state. */
        fun onViewportChanged(visible: Boolean): Boolean

        fun onViewFinished(viewDurationMs: Long)

        fun resetTracking()
    }

    private var visibleSince = -1L

    fun onViewportChanged(visible: Boolean) {
        if (visible && visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime()
            listener.resetTracking()
        } else if (!visible && visibleSince >= 0) {
            val duration = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1
            listener.onViewFinished(duration)
        }
    }
}
