package common

import android.os.SystemClock

/**
 * Tracks an ad view's active time: it logs the impression when the view becomes active and the
 * time it was viewed when it stops being active.
 */
class AdVisibilityHelper(private val listener: Listener) {

    interface Listener {
        fun trackImpression()

        fun trackViewed(viewTime: Long)
    }

    private var activeSince = -1L

    fun setActive(active: Boolean) {
        if (active && activeSince < 0) {
            activeSince = SystemClock.elapsedRealtime()
            listener.trackImpression()
        } else if (!active && activeSince >= 0) {
            val viewTime = SystemClock.elapsedRealtime() - activeSince
            activeSince = -1
            listener.trackViewed(viewTime)
        }
    }
}
