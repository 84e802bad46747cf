package apputil

import android.os.SystemClock

/**
 * Tracks the playback sessions of a video ad: each time its page becomes active a new session
 * starts ([Listener.onUnbind] resets the previous session's tracking), and when the page stops
 * being active the time played is reported.
 */
class PlaybackHelper(private val listener: Listener) {

    interface Listener {
        /** A new session starts: drop the tracking state of the previous one. */
        fun onUnbind()

        /** The session ended after [currentTime] ms. */
        fun onPlaybackProgress(currentTime: Long)
    }

    private var activeSince = -1L

    fun setActive(active: Boolean) {
        if (active && activeSince < 0) {
            activeSince = SystemClock.elapsedRealtime()
            listener.onUnbind()
        } else if (!active && activeSince >= 0) {
            val playedTime = SystemClock.elapsedRealtime() - activeSince
            activeSince = -1
            listener.onPlaybackProgress(playedTime)
        }
    }
}
