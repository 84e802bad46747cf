/*
 * Plays a looping video for a feed item inside a carousel page, with an optional overlay and ad
 * metric reporting. bind clears per-item state (added views, tracking flags), configures the video
 * view, subscribes once to its state stream to toggle the spinner and play button, and routes
 * duration callbacks into playback-position tracking. setCarouselPageActive chooses autoplay or a
 * manual play button from VideoSourceResolver.isTrackingAllowed. It reports loop and watch-time
 * metrics when the page goes inactive, and onPlaybackTime reports them while the view is visible.
 * The bindView fields depend on the layout inflated in init.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import ads.AdHelper
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FeedAdManager
import flipboard.service.Section
import observers.SimpleObserver
import flipboard.gui.CarouselPage
import util.AutoPlayHelper
import app.ads2.CrashlyticsLogger
import app.ads2.VideoSourceResolver
import app.ads.trackingEvents

class StoryboardVideoItemView(context: Context) : FrameLayout(context), CarouselPage, FeedItemView, AutoPlayHelper.Listener {
    private val videoView by bindView<FLFlippableVideoView>(R.id.storyboard_video_view)
    private val videoFrame by bindView<FrameLayout>(R.id.storyboard_video_frame)
    val progressBar by bindView<ProgressBar>(R.id.storyboard_progress_bar)
    val playButton by bindView<View>(R.id.storyboard_video_play_button)
    private var overlayView: FeedItemOverlayView? = null
    private lateinit var feedItem: FeedItem
    private val autoPlayHelper = AutoPlayHelper(this)
    private val addedViews = mutableListOf<View>()
    /**
     * The five flags are passed to AdHelper.trackPlaybackPosition on each duration change. They
     * are cleared on every bind, so tracking starts over for a new item.
     */
    private val flags = booleanArrayOf(false, false, false, false, false)
    /**
     * Ensures the state subscription is made once per view. The observer touches only progressBar
     * and playButton, so it stays valid across rebinds.
     */
    private var stateObserved = false

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
        // Manual start loads the URL here, because bind sets it only when isTrackingAllowed is
        // true.
        playButton.setOnClickListener {
            playButton.setVisibility(GONE)
            videoView.setVideoUrl(feedItem.customizerVideoUrl)
            videoView.play()
        }
    }

    override fun setCarouselPageActive(isActive: Boolean) {
        val shouldAutoplay = VideoSourceResolver.isTrackingAllowed()
        videoView.setPageActive(isActive)
        videoView.setAutoPlay(shouldAutoplay)
        // There are three cases. With autoplay, the button is hidden and play or pause follows
        // isActive. Without autoplay and active, the play button shows and the spinner hides.
        // Without autoplay and inactive, the video pauses and metrics are reported.
        when {
            shouldAutoplay -> {
                playButton.setVisibility(GONE)
                when {
                    isActive -> videoView.play()
                    else -> {
                        videoView.pause()
                        reportVideoMetrics()
                    }
                }
            }
            isActive -> {
                playButton.setVisibility(VISIBLE)
                progressBar.setVisibility(GONE)
            }
            else -> {
                videoView.pause()
                reportVideoMetrics()
            }
        }
        overlayView?.setCarouselPageActive(isActive)
    }

    override fun isFullWidth(): Boolean = true

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        // Removes the overlay added by the previous bind, since this view is reused across items.
        addedViews.forEach { videoFrame.removeView(it) }
        addedViews.clear()
        overlayView = null
        flags.fill(false)

        if (VideoSourceResolver.isTrackingAllowed()) {
            videoView.setVideoUrl(item.customizerVideoUrl)
        }
        videoView.setLooping(true)
        // Defaults to muted when render hints or the hint value are absent.
        videoView.setMuted(item.itemRenderHints?.autoplayWithoutSound ?: true)

        // Ad clicks are logged only for items with video info. Otherwise the frame is made
        // non-clickable.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener {
                onVideoFrameClick(item, it)
            }
        } else {
            videoFrame.isClickable = false
        }

        if (!stateObserved) {
            stateObserved = true
            videoView.videoStateObservable.subscribe(object : SimpleObserver<VideoStateMessage>() {
                override fun onNext(videoStateMessage: VideoStateMessage) {
                    when (videoStateMessage.state) {
                        VideoState.Playing, VideoState.Stopped, VideoState.Buffered -> progressBar.setVisibility(GONE)
                        // The spinner appears during preparing or buffering only while the play
                        // button is hidden, so the two never show together.
                        VideoState.Preparing, VideoState.Buffering -> if (playButton.getVisibility() != VISIBLE) {
                            progressBar.setVisibility(VISIBLE)
                        }
                        // Prepared or Paused shows the play button so the user can start or
                        // resume.
                        VideoState.Prepared, VideoState.Paused -> {
                            progressBar.setVisibility(GONE)
                            playButton.setVisibility(VISIBLE)
                        }
                        VideoState.Error -> CrashlyticsLogger.logException(IllegalStateException("Error playing video"))
                        else -> {
                        }
                    }
                }
            })
        }

        // The callback reads feedItem when it fires, so it follows the item of the latest bind.
        videoView.setDurationCallback {
            onDurationChanged(it)
        }

        // The overlay is built only when customizations exist. It is recorded in addedViews so the
        // next bind removes it.
        if (!item.overlayCustomizations.isNullOrEmpty()) {
            val overlay = FeedItemOverlayView(context).apply {
                setIndex(0)
                bind(previousSection, section, item)
            }
            videoFrame.addView(overlay)
            addedViews.add(overlay)
            overlayView = overlay
        }
    }

    private fun onVideoFrameClick(item: FeedItem, view: View) {
        FeedAdManager.logAdClick(item.clickTrackingUrls, item.flintAd)
    }

    /**
     * Passes the callback's value and the video's total duration to AdHelper, together with the
     * shared flags array.
     */
    private fun onDurationChanged(duration: Int) {
        val trackingEvents = feedItem.vast.trackingEvents()
        AdHelper.trackPlaybackPosition(
                feedItem,
                duration,
                feedItem.metricValues,
                null,
                videoView.duration.toFloat(),
                context,
                trackingEvents,
                flags,
                false,
                false
        )
    }

    override fun setTopOffset(offset: Int): Boolean = true

    /**
     * Hands the active state to the autoplay helper and returns it unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        autoPlayHelper.onActiveChanged(active)
        return active
    }

    override fun onPlaybackTime(playBackTime: Long) {
        if (getVisibility() == View.VISIBLE) {
            reportVideoMetrics()
        }
    }

    // Reports loop count and total watch time of the video
    private fun reportVideoMetrics() {
        // Logs loopCount + 1 so the current pass counts, then resets the counter. For example, a
        // loopCount of 2 logs 3, and the next report starts from zero.
        feedItem.metricValues?.loops?.let {
            FeedAdManager.logTimedAdMetric(it, videoView.loopCount + 1, feedItem.flintAd, false, null, false)
            videoView.resetLoopCount()
        }
        feedItem.metricValues?.playback_duration?.let {
            val currentPlayedVideoPercent = videoView.totalWatchedTime
            // Watch time of 1 or less is not logged.
            if (currentPlayedVideoPercent > 1) {
                FeedAdManager.logTimedAdMetric(it, currentPlayedVideoPercent, feedItem.flintAd, false, null, false)
            }
        }
    }

    fun reset() {}
    override fun getView() = this

    override fun getItem() = feedItem
}
