package app.ads2

import android.os.SystemClock

/**
 * Times the stretches an ad (or a page holding ads) spends active on screen: when it becomes
 * active the listener logs the impression, when it stops being active the listener gets the time it
 * was in view.
 */
class AdVisibilityTracker(private val listener: Listener) {

    interface Listener {
        /** The tracked view became active (seen). */
        fun logImpression() {}

        /** The tracked view stopped being active after [dwellTimeMs] in view. */
        fun onViewed(dwellTimeMs: Long) {}

        /** For video ads: the time in view, reported as the playback position reached. */
        fun onPlaybackPosition(positionMs: Long) {}
    }

    /** A page that holds ad views and tracks its own time on screen. */
    interface Host : Listener

    private var activeSince = -1L

    var isActive: Boolean = false
        set(active) {
            if (field == active) return
            field = active
            if (active) {
                activeSince = SystemClock.elapsedRealtime()
                listener.logImpression()
            } else if (activeSince >= 0) {
                val dwellTime = SystemClock.elapsedRealtime() - activeSince
                activeSince = -1
                listener.onViewed(dwellTime)
                listener.onPlaybackPosition(dwellTime)
            }
        }

    /** The page holding the tracked view came on screen or left it. */
    fun setPageActive(active: Boolean) {
        isActive = active
    }
}
