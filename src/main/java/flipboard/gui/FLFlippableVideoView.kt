package flipboard.gui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * A muted-by-default inline video for feed items and ads that keeps working inside flipping pages
 * (it draws into a TextureView, so the page can be snapshotted while it flips). It plays only while
 * its page is active: [setPageActive] and [setAutoPlay] decide whether it starts once prepared,
 * [play] and [pause] control it directly. State changes are published on [videoStateObservable].
 */
class FLFlippableVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

    enum class VideoState { Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error }

    class VideoStateMessage(val state: VideoState)

    private val textureView = TextureView(context)
    private val states = BehaviorSubject.createDefault(VideoStateMessage(VideoState.Stopped))
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var videoUrl: String? = null
    private var prepared = false
    private var playRequested = false
    private var autoPlay = false
    private var pageActive = false
    private var muted = true
    private var looping = false
    private var cropToFit = true
    private var videoWidth = 0
    private var videoHeight = 0
    private var watchedMs = 0L
    private var playStartedAt = -1L
    private var durationCallback: ((Int) -> Unit)? = null
    private var bufferingListener: MediaPlayer.OnBufferingUpdateListener? = null

    /** How often the video played to its end and started over since the last [resetLoopCount]. */
    var loopCount = 0L
        private set

    /** Milliseconds played since the last [resetLoopCount]. */
    val totalWatchedTime: Long
        get() = watchedMs + if (playStartedAt >= 0) SystemClock.elapsedRealtime() - playStartedAt else 0

    /** Length of the video in milliseconds, 0 until it is prepared. */
    val duration: Int
        get() = if (prepared) player?.duration ?: 0 else 0

    /** Playback position in milliseconds. */
    val currentPosition: Int
        get() = if (prepared) player?.currentPosition ?: 0 else 0

    /** Height of the drawn video inside this view (less than the view's height when letterboxed). */
    val scaledHeight: Int
        get() {
            if (cropToFit || videoWidth <= 0 || videoHeight <= 0 || measuredWidth <= 0) return measuredHeight
            return minOf(measuredHeight, measuredWidth * videoHeight / videoWidth)
        }

    val videoStateObservable: Observable<VideoStateMessage>
        get() = states

    private val progressTicker = object : Runnable {
        override fun run() {
            val mediaPlayer = player ?: return
            if (prepared && mediaPlayer.isPlaying) {
                durationCallback?.invoke(mediaPlayer.currentPosition)
                postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    init {
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setVideoUrl(url: String?) {
        if (url == videoUrl) return
        release()
        videoUrl = url
        prepareIfReady()
    }

    /** Whether the video starts by itself once prepared while its page is active. */
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    /** The page holding this video came on screen (true) or left it (false, which pauses it). */
    fun setPageActive(active: Boolean) {
        pageActive = active
        if (!active) {
            pause()
        } else if (autoPlay) {
            play()
        }
    }

    fun play() {
        playRequested = true
        val mediaPlayer = player
        if (mediaPlayer == null) {
            prepareIfReady()
        } else if (prepared && !mediaPlayer.isPlaying) {
            start(mediaPlayer)
        }
    }

    fun pause() {
        playRequested = false
        val mediaPlayer = player ?: return
        if (prepared && mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            stopWatchClock()
            publish(VideoState.Paused)
        }
    }

    fun seekTo(positionMs: Int) {
        if (prepared) player?.seekTo(positionMs)
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    /** Fill the view and crop (true) or show the whole video letterboxed (false). */
    fun setCropToFit(cropToFit: Boolean) {
        this.cropToFit = cropToFit
        updateTransform()
    }

    /** The video's size, known before it is loaded (from the item), to lay it out early. */
    fun setVideoDimensions(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        updateTransform()
    }

    /** Called with the playback position (ms) a few times a second while playing. */
    fun setDurationCallback(callback: (Int) -> Unit) {
        durationCallback = callback
    }

    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener?) {
        bufferingListener = listener
        player?.setOnBufferingUpdateListener(listener)
    }

    fun resetLoopCount() {
        loopCount = 0
        watchedMs = 0
        if (playStartedAt >= 0) playStartedAt = SystemClock.elapsedRealtime()
    }

    private fun prepareIfReady() {
        val url = videoUrl ?: return
        val outputSurface = surface ?: return
        if (player != null) return
        prepared = false
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setSurface(outputSurface)
        mediaPlayer.setOnPreparedListener { onPrepared(it) }
        mediaPlayer.setOnCompletionListener { onCompletion(it) }
        mediaPlayer.setOnVideoSizeChangedListener { _, width, height ->
            if (width > 0 && height > 0) setVideoDimensions(width, height)
        }
        mediaPlayer.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> publish(VideoState.Buffering)
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> publish(VideoState.Buffered)
                MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> publish(VideoState.Playing)
            }
            false
        }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            release()
            publish(VideoState.Error)
            true
        }
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener)
        try {
            mediaPlayer.setDataSource(context, android.net.Uri.parse(url))
            publish(VideoState.Preparing)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            release()
            publish(VideoState.Error)
        }
    }

    private fun onPrepared(mediaPlayer: MediaPlayer) {
        prepared = true
        applyVolume()
        publish(VideoState.Prepared)
        if (playRequested || (autoPlay && pageActive)) {
            start(mediaPlayer)
        }
    }

    private fun onCompletion(mediaPlayer: MediaPlayer) {
        stopWatchClock()
        if (looping) {
            loopCount++
            mediaPlayer.seekTo(0)
            start(mediaPlayer)
        } else {
            playRequested = false
            publish(VideoState.Stopped)
        }
    }

    private fun start(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
        if (playStartedAt < 0) playStartedAt = SystemClock.elapsedRealtime()
        publish(VideoState.Playing)
        removeCallbacks(progressTicker)
        post(progressTicker)
    }

    private fun stopWatchClock() {
        if (playStartedAt >= 0) {
            watchedMs += SystemClock.elapsedRealtime() - playStartedAt
            playStartedAt = -1
        }
        removeCallbacks(progressTicker)
    }

    private fun applyVolume() {
        val volume = if (muted) 0f else 1f
        if (prepared) player?.setVolume(volume, volume)
    }

    private fun publish(state: VideoState) {
        states.onNext(VideoStateMessage(state))
    }

    private fun release() {
        stopWatchClock()
        val hadPlayer = player != null
        player?.release()
        player = null
        prepared = false
        if (hadPlayer) publish(VideoState.Stopped)
    }

    /** Scales the video drawn by the TextureView to crop or fit this view, keeping its aspect ratio. */
    private fun updateTransform() {
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f || videoWidth <= 0 || videoHeight <= 0) return
        val videoRatio = videoWidth.toFloat() / videoHeight
        val viewRatio = viewWidth / viewHeight
        var scaleX = 1f
        var scaleY = 1f
        if (cropToFit == (videoRatio > viewRatio)) {
            scaleX = videoRatio / viewRatio
        } else {
            scaleY = viewRatio / videoRatio
        }
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2)
        textureView.setTransform(matrix)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateTransform()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        prepareIfReady()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        updateTransform()
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        release()
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 250L
    }
}
