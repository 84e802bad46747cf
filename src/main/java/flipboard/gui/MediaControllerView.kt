/*
 * Overlay controls that drive a MediaPlayerController: play/pause, seeking, fullscreen,
 * previous/next, and an auto-next card with a countdown. show() refreshes every widget from the
 * controller, starts a 100 ms progress poll, fades in, and posts an auto-hide after 3 s unless the
 * item is within 3 s of its end. hide() disposes any pending countdown, stops the poll and fades
 * out. setupListeners() wires the buttons and fixes the seek bar range, so it has to run before
 * the bar is used. The autoNextCancelled flag is shared state: cancelling or interrupting a
 * countdown keeps the card hidden until a navigation or a finished countdown clears it.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.util2.AndroidUtils
import app.ads2.DurationFormatter
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigHolder
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.ObserverAdapter
import rx.bindTo
import app.util.StringFormatter
import app.util2.setTextOrHide

class MediaControllerView(
    context: Context,
    val mediaPlayerController: MediaPlayerController,
) : ConstraintLayout(context) {
    private val playTimeView by bindView<TextView>(R.id.media_controller_playtime)
    private val seekBar by bindView<SeekBar>(R.id.media_controller_seek_bar)
    private val playButton by bindView<ImageView>(R.id.media_controller_play)
    private val durationView by bindView<TextView>(R.id.media_controller_duration)
    private val fullscreenButton by bindView<ImageView>(R.id.media_controller_fullscreen)
    private val nextButton by bindView<ImageView>(R.id.media_controller_next)
    private val previousButton by bindView<ImageView>(R.id.media_controller_previous)
    private val manualNextGroup by bindView<View>(R.id.media_controller_manual_next_group)

    private val autoNextVideoTitleView by bindView<TextView>(R.id.media_controller_auto_next_video_title)
    private val autoNextVideoPublisher by bindView<TextView>(R.id.media_controller_auto_next_video_publisher)
    private val autoNextVideoDuration by bindView<TextView>(R.id.media_controller_auto_next_video_duration)
    private val autoNextVideoImageView by bindView<FLMediaView>(R.id.media_controller_auto_next_video_image)
    private val autoNextCountDownView by bindView<TextView>(R.id.media_controller_auto_next_countdown)
    private val autoNextCancelButton by bindView<View>(R.id.media_controller_auto_next_cancel_button)
    private val autoNextGroup by bindView<View>(R.id.media_controller_auto_next_group)
    private val autoNextButton by bindView<View>(R.id.media_controller_auto_next_button)

    /**
     * Subscription of the progress poll. At most one runs at a time, because startProgressTimer
     * disposes the previous one first.
     */
    private var progressDisposable: Disposable? = null
    private var orientation = Configuration.ORIENTATION_UNDEFINED
    /**
     * Pending auto-next countdown, or null when none is running. hide() reads it being non-null as
     * a countdown that was interrupted.
     */
    private var autoNextDisposable: Disposable? = null
    /**
     * While true, updateAutoNext shows no card. It is cleared by manual next/previous, by the
     * auto-next button when a next item exists, and by a finished countdown.
     */
    private var autoNextCancelled = false

    /**
     * Positions and durations are treated as milliseconds: formatTime divides them by 1000 and
     * show() compares the time left against 3000.
     */
    interface MediaPlayerController {
        val duration: Int
        val currentPosition: Int
        val bufferPercentage: Int
        val isPlaying: Boolean

        fun hasPlaylist(): Boolean
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun isFullscreen(): Boolean

        fun getNextItem(): FeedItem?

        fun onScrubBackward()
        fun pause()
        fun seekTo(position: Int)
        fun start()
        fun next()
        fun previous()
        fun enterFullscreen()
        fun exitFullscreen()
    }

    /**
     * Inflates the layout into this view and starts hidden. isVisible = false means GONE, so
     * isShowing() stays false until show()'s fade-in ends and sets VISIBLE.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        setBackgroundResource(R.color.translucent_black_66)
        isVisible = false
    }

    /**
     * The poll is stopped before pausing and restarted before starting, so the bar only ticks
     * during playback. The icon is updated after the state change, so it reflects the new state.
     */
    private fun togglePlayback() {
        mediaPlayerController.let { b ->
            if (b.isPlaying) {
                stopProgressTimer()
                b.pause()
            } else {
                startProgressTimer()
                b.start()
            }
            updatePlayIcon()
        }
    }

    /**
     * Calling show() after the toggle refreshes the icons and restarts the 3 s auto-hide delay.
     */
    private fun onPlayButtonClick(view: View) {
        togglePlayback()
        show()
    }

    private fun onFullscreenButtonClick(view: View) {
        if (mediaPlayerController.isFullscreen()) {
            mediaPlayerController.exitFullscreen()
        } else {
            mediaPlayerController.enterFullscreen()
        }
        updateFullscreenIcon()
    }

    /**
     * Leaves autoNextCancelled true, so later show() calls keep the card hidden until a navigation
     * resets the flag.
     */
    private fun onAutoNextCancelClick(view: View) {
        autoNextCancelled = true
        autoNextDisposable?.dispose()
        autoNextDisposable = null
        setAutoNextVisible(false)
    }

    /**
     * Skips the rest of the countdown and moves on now. The cancel flag is reset only when a next
     * item exists.
     */
    private fun onAutoNextButtonClick(view: View) {
        autoNextDisposable?.dispose()
        autoNextDisposable = null
        if (mediaPlayerController.hasNext()) {
            mediaPlayerController.next()
            autoNextCancelled = false
        }
        hide()
    }

    /**
     * Runs on each poll tick while playing. The widgets update only when duration is 0 or the
     * buffered percent has reached the played percent. Example: position 30000 of 60000 is 50%.
     * With bufferPercentage 40 the tick is skipped; with 60 the bar moves.
     */
    private fun updateProgress() {
        mediaPlayerController.let { b ->
            if (b.isPlaying) {
                val position = b.currentPosition
                val duration = b.duration
                val sb = seekBar
                if (duration == 0 || b.bufferPercentage >= position * 100 / duration) {
                    if (duration > 0) {
                        // The multiplication is done in Long so that max 1000 times a long
                        // position cannot overflow Int. Example: 30000 of 60000 on max 1000 gives
                        // progress 500.
                        val pos = (sb.max.toLong() * position / duration).toInt()
                        sb.progress = pos
                    }
                    // Buffer percent maps onto the bar range: 40% of 1000 is 400.
                    sb.secondaryProgress = b.bufferPercentage * sb.max / 100
                    playTimeView.text = formatTime(position)
                }
            }
        }
    }

    /**
     * Ticks every 100 ms and is observed on the main thread. Ticks arriving while downstream is
     * busy are dropped instead of queued.
     */
    private fun startProgressTimer() {
        stopProgressTimer()
        progressDisposable = Flowable.interval(100L, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { updateProgress() })
    }

    private fun stopProgressTimer() {
        progressDisposable?.let {
            it.dispose()
            progressDisposable = null
        }
    }

    /**
     * Seeks live while the user drags. The poll is paused during the touch so ticks don't move the
     * thumb under the finger.
     */
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        private var lastProgress = 0

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser) return
            val duration = mediaPlayerController.duration
            // Maps progress back to a position in Long arithmetic. Example: progress 250 of 1000
            // on a 60000 ms item seeks to 15000.
            mediaPlayerController.seekTo((duration.toLong() * progress / seekBar.max).toInt())
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            // Remembers where the drag began, so the stop handler can tell its direction.
            lastProgress = seekBar.progress
            stopProgressTimer()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // A drag that ends left of its start counts as scrubbing backward.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.onScrubBackward()
            }
            lastProgress = seekBar.progress
            updateProgress()
            updatePlayIcon()
            startProgressTimer()
        }
    }

    /**
     * Splits milliseconds into h:m:s, and shows hours only when there are any. Example: 3725000 ms
     * gives 1:02:05, and 65000 ms gives 01:05.
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000L
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        return if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault())
                .format("%d:%02d:%02d", hours, minutes, seconds)
                .toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault())
                .format("%02d:%02d", minutes, seconds)
                .toString()
        }
    }

    /**
     * The auto-next card and the manual next controls are never shown together.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        autoNextGroup.isVisible = visible
        manualNextGroup.isVisible = !visible
    }

    /**
     * Controls the auto next view, if necessary.
     * When the user manually clicks the next button, we immediately send them to the
     * next item. If the user gets to the end of a media item without interacting, we show them
     * an auto-next card with a countdown
     */
    private fun updateAutoNext() {
        // The card is filled whenever a next item exists, even if it stays hidden below.
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            // Fill in the card for the next item
            val nextItem = mediaPlayerController.getNextItem()
            if (nextItem != null) {
                autoNextVideoTitleView.setTextOrHide(nextItem.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(nextItem.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(DurationFormatter.format(nextItem.duration).toString())
                with(ImageLoader.from(context)) {
                    load(nextItem.availableImage).into(autoNextVideoImageView)
                }
            }
        }

        // The countdown starts only when the position exactly equals the duration, there is a next
        // item, and it wasn't cancelled.
        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            val autoPlayCDSeconds = ConfigHolder.getConfig().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = StringFormatter.format(AndroidUtils.contextOf(this).getString(R.string.up_next_countdown), autoPlayCDSeconds)
            // Any earlier countdown is disposed first, so two can never both call next().
            autoNextDisposable?.dispose()
            // Emits 0..N, the first at once and then one per second, so the text reads N, N-1, …,
            // 0. Completion after the last value triggers onAutoNextFinished. Example: N = 5 gives
            // six values over five seconds.
            autoNextDisposable = Observable.intervalRange(0, autoPlayCDSeconds + 1L, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(this)
                .doOnNext { autoNextCountDownView.text = StringFormatter.format(AndroidUtils.contextOf(this).getString(R.string.up_next_countdown), autoPlayCDSeconds - it) }
                .doOnComplete(this::onAutoNextFinished)
                .subscribeWith(ObserverAdapter())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    /**
     * The subscription is cleared before hide(), so hide() does not take the finished countdown
     * for an interrupted one and set autoNextCancelled.
     */
    private fun onAutoNextFinished() {
        autoNextCancelled = false
        mediaPlayerController.next()
        autoNextDisposable = null
        hide()
    }

    private fun updateFullscreenIcon() {
        val res = if (mediaPlayerController.isFullscreen()) R.drawable.ic_exit_fullscreen else R.drawable.ic_fullscreen
        fullscreenButton.setImageResource(res)
    }

    /**
     * Playing shows pause, a player stopped exactly at the end shows replay, and anything else
     * shows play.
     */
    fun updatePlayIcon() {
        val res = when {
            mediaPlayerController.isPlaying -> R.drawable.ic_pause_player
            mediaPlayerController.currentPosition == mediaPlayerController.duration -> R.drawable.ic_replay_player
            else -> R.drawable.ic_play_player
        }
        playButton.setImageResource(res)
    }

    /**
     * Without a playlist, both buttons stay in layout but are fully transparent and inert. With
     * one, an unavailable direction is dimmed to 40% and loses its listener. isClickable is
     * cleared explicitly because setting a null listener can still leave the view clickable.
     */
    private fun updateNavButtons() {
        val pb = previousButton
        val nb = nextButton
        if (mediaPlayerController.hasPlaylist()) {
            pb.isVisible = true
            nb.isVisible = true
            if (mediaPlayerController.hasPrevious()) {
                pb.alpha = 1.0f
                pb.setOnClickListener { onPreviousButtonClick(it) }
            } else {
                pb.alpha = 0.4f
                pb.setOnClickListener(null)
                pb.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nb.alpha = 1.0f
                nb.setOnClickListener { onNextButtonClick(it) }
            } else {
                nb.alpha = 0.4f
                nb.setOnClickListener(null)
                nb.isClickable = false
            }
        } else {
            pb.alpha = 0.0f
            pb.setOnClickListener(null)
            pb.isClickable = false
            nb.alpha = 0.0f
            nb.setOnClickListener(null)
            nb.isClickable = false
        }
    }

    /**
     * Resets the cancel flag so the next item can show its own auto-next card.
     */
    private fun onPreviousButtonClick(view: View) {
        autoNextCancelled = false
        mediaPlayerController.previous()
        hide()
    }

    private fun onNextButtonClick(view: View) {
        autoNextCancelled = false
        mediaPlayerController.next()
        hide()
    }

    /**
     * Disposing a pending countdown here marks it cancelled, so the card won't return on the next
     * show(). The fade only runs when visible, and it ends in INVISIBLE rather than GONE.
     */
    fun hide() {
        autoNextDisposable?.let {
            it.dispose()
            autoNextCancelled = true
        }
        autoNextDisposable = null
        if (isShowing()) {
            try {
                stopProgressTimer()
                animate().alpha(0.0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            visibility = View.INVISIBLE
                        }
                    })
            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    /**
     * Sets the bar to 1000 steps. Progress and seek scaling divide by max, and this fixes their
     * resolution.
     */
    fun setupListeners() {
        playButton.setOnClickListener { onPlayButtonClick(it) }
        seekBar.setOnSeekBarChangeListener(seekBarListener)
        seekBar.max = 1000
        fullscreenButton.setOnClickListener { onFullscreenButtonClick(it) }
        autoNextCancelButton.setOnClickListener { onAutoNextCancelClick(it) }
        autoNextButton.setOnClickListener { onAutoNextButtonClick(it) }
    }

    fun isShowing() = visibility == View.VISIBLE

    /**
     * Every widget is refreshed from the controller before fading in, so a reused overlay never
     * shows stale state.
     */
    fun show() {
        durationView.text = formatTime(mediaPlayerController.duration)
        updatePlayIcon()
        updateNavButtons()
        updateAutoNext()
        startProgressTimer()

        animate().alpha(1.0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visibility = View.VISIBLE
                }
            })

        // cancel any pending hide messages
        removeCallbacks(hideRunnable)
        // Example: duration 60000 at position 58000 leaves 2000 ms, so the bar stays up. At
        // position 50000 it hides after 3 s.
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > 3000L) {
            // Only hide after a delay if not near the end of the video
            postDelayed(hideRunnable, 3000L)
        }
    }

    /**
     * A single instance is kept so that removeCallbacks in show() can cancel a hide posted
     * earlier.
     */
    private val hideRunnable = Runnable { hide() }

    /**
     * Refreshes the fullscreen icon only when the orientation actually changes, and records the
     * new orientation for the next comparison.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    /**
     * Stops the interval poll so it doesn't keep updating widgets after the view leaves the
     * window.
     */
    override fun onDetachedFromWindow() {
        stopProgressTimer()
        super.onDetachedFromWindow()
    }

    companion object
}
