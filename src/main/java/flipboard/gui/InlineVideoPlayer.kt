package flipboard.gui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AdTagUrlBuilder
import flipboard.util.FlipLog

/**
 * Plays one video inside a Media3 [PlayerView]: the TV player screen and the persistent video ad use
 * it. [bind] sets the video, [play] creates the player when there is none yet (with the IMA pre-roll
 * of [setAdTagUri], if any), and the [PlaybackListener] hears of playing, buffering, ad events,
 * progress (in whole percent) and, from [endSession], how long the video played.
 * [loadingView] shows while buffering, [playButton] (tapping it plays) while the video isn't meant
 * to play, and [controlView] is driven by the same player.
 */
class InlineVideoPlayer @JvmOverloads constructor(
    private val playerView: PlayerView,
    private val loadingView: View?,
    private val playButton: View? = null,
    private val isLooping: Boolean = false,
    private val controlView: PlayerControlView? = null,
) {
    interface PlaybackListener {
        fun onPlayingChanged(isPlaying: Boolean)
        fun onBufferingComplete()
        fun onAdEventReceived(event: AdEvent, isPlayingAd: Boolean) {}
        fun onProgress(percent: Float, millisPlayed: Long)
        fun onSessionEnded(durationMs: Long, bufferCount: Int)
    }

    private val log = FlipLog.getLog("inline_video_player")
    private val context = playerView.context
    private val handler = Handler(Looper.getMainLooper())
    private val progressTask = Runnable { reportProgress() }

    private var player: ExoPlayer? = null
    private var adsLoader: ImaAdsLoader? = null
    private var url: String? = null
    private var mimeType: String? = null
    private var adTagUri: Uri? = null
    private var listener: PlaybackListener? = null
    private var buffering = false
    private var bufferCount = 0
    private var playStartMs = 0L
    private var playedMs = 0L

    /** Why a pre-roll was or wasn't asked for, for the playback usage event. */
    var prerollReason: UsageEvent.PrerollReason? = null

    /** Whether a pre-roll ad started in this session. */
    var isAdStarted = false
        private set

    /** How far the video has played, 0 to 100. */
    var progress = 0f
        private set

    /** Width over height of the video, 0 until its size is known. */
    var aspectRatio = 0f
        private set

    val duration: Long
        get() = player?.duration?.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L

    val currentPosition: Long
        get() = player?.currentPosition ?: 0L

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                playStartMs = SystemClock.elapsedRealtime()
                handler.removeCallbacks(progressTask)
                handler.post(progressTask)
            } else {
                accumulatePlayTime()
                handler.removeCallbacks(progressTask)
            }
            listener?.onPlayingChanged(isPlaying)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            playButton?.visibility = if (playWhenReady) View.GONE else View.VISIBLE
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    buffering = true
                    bufferCount++
                    loadingView?.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    loadingView?.visibility = View.GONE
                    if (buffering) {
                        buffering = false
                        listener?.onBufferingComplete()
                    }
                }
                Player.STATE_ENDED -> {
                    loadingView?.visibility = View.GONE
                    progress = 100f
                    listener?.onProgress(progress, playedTime())
                }
                else -> loadingView?.visibility = View.GONE
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.height > 0) {
                aspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }
        }
    }

    private val adEventListener = AdEvent.AdEventListener { event ->
        if (event.type == AdEvent.AdEventType.STARTED) {
            isAdStarted = true
        }
        listener?.onAdEventReceived(event, player?.isPlayingAd == true)
    }

    private val adErrorListener = AdErrorEvent.AdErrorListener { event ->
        log.d("pre-roll failed: %s", event.error)
    }

    init {
        playButton?.setOnClickListener { play() }
    }

    /** Sets the video to play; it starts with [play]. */
    fun bind(url: String, mimeType: String?, listener: PlaybackListener) {
        clear()
        this.url = url
        this.mimeType = mimeType
        this.listener = listener
        playButton?.visibility = View.VISIBLE
    }

    /** The IMA ad tag of a pre-roll to play before the video, or null for none. */
    fun setAdTagUri(uri: Uri?) {
        adTagUri = uri
    }

    fun play() {
        val url = url ?: return
        val player = player ?: createPlayer(url)
        player.playWhenReady = true
    }

    fun seekTo(positionMs: Int) {
        player?.seekTo(positionMs.toLong())
    }

    fun pausePlayback() {
        player?.playWhenReady = false
    }

    fun pauseVideo() = pausePlayback()

    /** Pauses or plays; a video that has ended starts over. */
    fun togglePlayPause() {
        val player = player ?: return play()
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0)
            player.playWhenReady = true
        } else {
            player.playWhenReady = !player.playWhenReady
        }
    }

    /** Stops and releases the player and reports how long the video played; [play] starts over. */
    fun endSession() {
        val player = player ?: return
        accumulatePlayTime()
        handler.removeCallbacks(progressTask)
        listener?.onSessionEnded(playedMs, bufferCount)
        player.removeListener(playerListener)
        playerView.player = null
        controlView?.player = null
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
        player.release()
        this.player = null
        playedMs = 0L
        bufferCount = 0
        buffering = false
        loadingView?.visibility = View.GONE
        playButton?.visibility = View.VISIBLE
    }

    /** Ends the session and forgets the video. */
    fun clear() {
        endSession()
        url = null
        mimeType = null
        adTagUri = null
        listener = null
        prerollReason = null
        isAdStarted = false
        progress = 0f
        aspectRatio = 0f
    }

    private fun createPlayer(url: String): ExoPlayer {
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setLocalAdInsertionComponents(AdsLoader.Provider { adsLoaderFor() }, playerView)
        val player = ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build()
        player.repeatMode = if (isLooping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.addListener(playerListener)
        playerView.useController = false
        playerView.player = player
        controlView?.player = player
        adsLoader?.setPlayer(player)

        val mediaItem = MediaItem.Builder().setUri(url).apply {
            mimeType?.let { setMimeType(it) }
            adTagUri?.let { setAdsConfiguration(MediaItem.AdsConfiguration.Builder(it).build()) }
        }.build()
        player.setMediaItem(mediaItem)
        adsLoader?.setPlayer(player)
        player.prepare()
        this.player = player
        return player
    }

    private fun adsLoaderFor(): AdsLoader {
        return adsLoader ?: AdTagUrlBuilder.createAdsLoader(context, adEventListener, adErrorListener).also {
            it.setPlayer(player)
            adsLoader = it
        }
    }

    private fun reportProgress() {
        val player = player ?: return
        val duration = duration
        if (duration > 0 && !player.isPlayingAd) {
            val percent = (player.currentPosition * 100 / duration).coerceIn(0, 100).toFloat()
            progress = percent
            listener?.onProgress(percent, playedTime())
        }
        if (player.isPlaying) {
            handler.postDelayed(progressTask, 250)
        }
    }

    private fun accumulatePlayTime() {
        if (playStartMs != 0L) {
            playedMs += SystemClock.elapsedRealtime() - playStartMs
            playStartMs = 0L
        }
    }

    private fun playedTime(): Long =
        playedMs + if (playStartMs != 0L) SystemClock.elapsedRealtime() - playStartMs else 0L
}
