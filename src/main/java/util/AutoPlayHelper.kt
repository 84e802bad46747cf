package util

import android.os.SystemClock

/**
 * Times how long an autoplaying video stays on an active page and reports it when the page stops
 * being active.
 */
class AutoPlayHelper(private val listener: Listener) {

    interface Listener {
        fun onPlaybackTime(playBackTime: Long)
    }

    private var activeSince = -1L

    fun onActiveChanged(active: Boolean) {
        if (active && activeSince < 0) {
            activeSince = SystemClock.elapsedRealtime()
        } else if (!active && activeSince >= 0) {
            val playBackTime = SystemClock.elapsedRealtime() - activeSince
            activeSince = -1
            listener.onPlaybackTime(playBackTime)
        }
    }
}
