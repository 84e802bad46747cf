/*
 * Adds next/previous navigation, a play/pause button with a replay state, and an auto-next panel
 * that counts down to the next queued item once playback reaches the end. Each show() refreshes
 * the fullscreen, navigation, auto-next and timeout state from mediaPlayerController, which must
 * be assigned before the controls are shown or any button is pressed. show, hide and the click
 * handlers share autoNextCancelled and countdownSubscription. Hiding or cancelling during a
 * countdown stops it and suppresses it on later shows until a navigation action clears the flag.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerControlView
import app.ads2.ActionTracker
import app.ads2.DurationFormatter
import app.util.StringFormatter
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigHolder
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData.auto_next_countdown
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData.auto_next_manual
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData.manual_next
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData.manual_previous
import flipboard.util.ImageLoader
import rx.DisposableObserver
import rx.bindTo
import app.util2.setTextOrHide
import java.util.concurrent.TimeUnit

class TvPlayerControlView(context: Context, attrs: AttributeSet) :
    PlayerControlView(context, attrs) {
    /**
     * Playback operations the controls delegate to. The end of the current item is detected by
     * exact equality of currentPosition and duration.
     */
    interface MediaPlayerController {
        val nextItem: FeedItem?
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun hasQueue(): Boolean
        fun isPlaying(): Boolean
        val currentPosition: Long
        val duration: Long
        fun replay()
        fun playNext(
            method: PlaybackStartMethodData
        )

        fun playPrevious(
            method: PlaybackStartMethodData
        )

        fun play()
        fun pause()
    }

    private var lastOrientation = 0
    lateinit var mediaPlayerController: MediaPlayerController
    var showHideCallback: ((Boolean) -> Unit)? = null

    private val playPauseButton: ImageView by bindView(R.id.tv_player_control_play_pause)
    private val fullscreenButton: ImageView by bindView(R.id.tv_player_control_fullscreen)
    private val nextButton: ImageView by bindView(R.id.tv_player_control_next)
    private val previousButton: ImageView by bindView(R.id.tv_player_control_previous)
    private val manualNextGroup: View by bindView(R.id.tv_player_control_manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(R.id.tv_player_control_auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.tv_player_control_auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.tv_player_control_auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.tv_player_control_auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(R.id.tv_player_control_auto_next_countdown)
    private val autoNextCancelButton: View by bindView(R.id.tv_player_control_auto_next_cancel_button)
    private val autoNextGroup: View by bindView(R.id.tv_player_control_auto_next_group)
    private val autoNextButton: View by bindView(R.id.tv_player_control_auto_next_button)
    private var countdownSubscription: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * Set when a running countdown is cancelled or hidden away. While it is true, updateAutoNext
     * shows the manual group instead of starting a countdown.
     */
    private var autoNextCancelled = false

    /**
     * The auto-next and manual-next groups are mutually exclusive. The delayed transition animates
     * the swap.
     */
    private fun setNextGroupVisible(visible: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (visible) VISIBLE else GONE
        manualNextGroup.visibility = if (visible) GONE else VISIBLE
    }

    /**
     * Fills the up-next card whenever a next item exists. The countdown starts only when it isn't
     * cancelled, a next item exists, and position equals duration. Any earlier countdown is
     * disposed first, so repeated show() calls never run two at once.
     */
    private fun updateAutoNext() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            mediaPlayerController.nextItem?.let {
                autoNextVideoTitleView.setTextOrHide(it.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(it.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(DurationFormatter.format(it.duration).toString())
                ImageLoader.with(context).load(it.availableImage).into(autoNextVideoImageView)
            }
        }

        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            val autoPlayAheadCountdownSeconds: Long =
                ConfigHolder.get().playerAutoPlayCountDownSeconds.toLong()
            autoNextCountDownView.text = StringFormatter.format(
                ActionTracker.from(this)
                    .getString(R.string.up_next_countdown), autoPlayAheadCountdownSeconds
            )

            // Ticks once per second until the countdown reaches zero, then plays the next item
            countdownSubscription?.dispose()
            // intervalRange emits 0 through N, the first value at once and then one per second.
            // For N = 5 the text reads 5, 4, 3, 2, 1, 0, and completion follows about five seconds
            // after the start.
            countdownSubscription = io.reactivex.rxjava3.core.Observable.intervalRange(
                0,
                autoPlayAheadCountdownSeconds + 1,
                0,
                1,
                TimeUnit.SECONDS
            )
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .bindTo(this)
                .doOnNext(io.reactivex.rxjava3.functions.Consumer { time: Long ->
                    autoNextCountDownView.text = StringFormatter.format(
                        ActionTracker.from(this).getString(R.string.up_next_countdown),
                        autoPlayAheadCountdownSeconds - time
                    )
                })
                .doOnComplete {
                    autoNextCancelled = false
                    mediaPlayerController.playNext(auto_next_countdown)
                    // Cleared before hide(), so hide sees no running countdown and does not set
                    // autoNextCancelled.
                    countdownSubscription = null
                    hide()
                }
                .subscribeWith(DisposableObserver<Long>())
            setNextGroupVisible(true)
        } else {
            setNextGroupVisible(false)
        }
    }

    /**
     * The icon follows isPlaying, matching the click handler in init, which toggles play and
     * pause.
     */
    private fun updateFullscreenButton() {
        val isPlaying: Boolean = mediaPlayerController.isPlaying()
        fullscreenButton.setImageResource(if (isPlaying) R.drawable.ic_exit_fullscreen else R.drawable.ic_fullscreen)
        fullscreenButton.visibility = VISIBLE
    }

    /**
     * Without a queue, both buttons become transparent and unclickable but keep their visibility
     * and layout space. With a queue, a missing neighbour is shown at 40% alpha and disabled.
     * Navigating resets autoNextCancelled so the next item can count down.
     */
    private fun updateNavigationButtons() {
        val showNavigationButtons: Boolean = mediaPlayerController.hasQueue()
        if (showNavigationButtons) {
            previousButton.visibility = VISIBLE
            nextButton.visibility = VISIBLE

            val hasPrevious: Boolean = mediaPlayerController.hasPrevious()
            if (hasPrevious) {
                previousButton.alpha = 1f
                previousButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.playPrevious(manual_previous)
                    hide()
                }
            } else {
                previousButton.alpha = .4f
                // setOnClickListener marks the view clickable even for a null listener, so
                // clickability is cleared afterwards.
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            val hasNext: Boolean = mediaPlayerController.hasNext()
            if (hasNext) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.playNext(manual_next)
                    hide()
                }
            } else {
                nextButton.alpha = .4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    /**
     * Shows the replay icon whenever position equals duration, whatever playing is. This matches
     * the replay branch of the click handler.
     */
    fun updatePlayPauseButton(playing: Boolean) {
        val playResource: Int = if ((mediaPlayerController.duration == mediaPlayerController.currentPosition)) {
            R.drawable.ic_replay_player
        } else {
            if (playing) R.drawable.ic_pause_player else R.drawable.ic_play_player
        }
        playPauseButton.setImageResource(playResource)
    }

    /**
     * A countdown still running when the controls hide is stopped and counted as a cancellation,
     * so the next show() won't restart it.
     */
    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        if (countdownSubscription != null) {
            countdownSubscription?.dispose()
            autoNextCancelled = true
            countdownSubscription = null
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    /**
     * Example: with 58000 ms played of 60000 ms, only 2000 ms remain, so the controls stay up.
     * With 10000 ms remaining, they hide after 3000 ms.
     */
    fun updateShowTimeout() {
        val playerTimeOutTime = 3000
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > playerTimeOutTime) {
            setShowTimeoutMs(playerTimeOutTime)
        } else {
            setShowTimeoutMs(-1) // do not hide on timeout
        }
    }

    /**
     * State is refreshed before super.show(), and the callback fires after it.
     */
    override fun show() {
        TransitionManager.beginDelayedTransition(this)

        updateFullscreenButton()
        updateNavigationButtons()
        updateAutoNext()
        updateShowTimeout()

        super.show()
        showHideCallback?.invoke(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // lastOrientation starts at 0, so the first nonzero orientation also refreshes the icon.
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenButton()
            lastOrientation = newConfig.orientation
        }
    }

    init {
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isPlaying()) {
                mediaPlayerController.pause()
            } else {
                mediaPlayerController.play()
            }
            updateFullscreenButton()
        }
        playPauseButton.setOnClickListener {
            if (mediaPlayerController.duration == mediaPlayerController.currentPosition) {
                mediaPlayerController.replay()
            } else if (mediaPlayerController.isPlaying()) {
                mediaPlayerController.pause()
            } else {
                mediaPlayerController.play()
            }
        }
        // Sets the flag so later shows keep the manual group until a navigation action clears it.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            if (countdownSubscription != null) {
                countdownSubscription?.dispose()
                countdownSubscription = null
            }
            setNextGroupVisible(false)
        }
        // The subscription is cleared before hide(), so hide doesn't count this as a cancellation.
        // Without a next item, the flag is left unchanged and the controls just hide.
        autoNextButton.setOnClickListener {
            if (countdownSubscription != null) {
                countdownSubscription?.dispose()
                countdownSubscription = null
            }
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.playNext(auto_next_manual)
                autoNextCancelled = false
            }
            hide()
        }
    }

    companion object
}
