package youtube

import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX
import flipboard.util.FlipLog

/** Sets up the embedded YouTube player of YouTubePlayerActivity. */
object YouTubeHelper {
    /** The key the player is initialised with. */
    const val API_KEY = "YOUTUBE_API_KEY_PLACEHOLDER"

    @JvmField
    val log: FlipLog = FlipLog.getLog("youtube")

    /** A player fragment that reports to [listener] once it is ready, or that it can't play. */
    @JvmStatic
    fun createPlayerFragment(listener: YouTubePlayer.OnInitializedListener): YouTubePlayerSupportFragmentX {
        val fragment = YouTubePlayerSupportFragmentX.newInstance()
        fragment.initialize(API_KEY, listener)
        return fragment
    }
}
