/*
 * Shows a video ad card in a feed and runs its playback, metrics, verification and clicks, in one
 * of two modes: a VAST ad (when the item carries vast data) or a plain promoted video with a
 * title, description and call to action. bind stores the item, sets isVast, fills the text views
 * and creates the verification session. Each onMeasure with a new size picks the largest MP4,
 * decides isVertical, resolves videoUrl, wires the click handlers and sizes the video frame;
 * onLayout then places the children for the chosen mode. The video view's state stream drives the
 * spinner, play button and footer, and onPlaybackProgress reports metrics. bind must run before
 * measuring, because onMeasure reads feedItem, isVast and isBlend.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import ads.AdHelper
import app.ads2.ActionTracker
import app.ads2.CrashlyticsLogger
import apputil.PlaybackHelper
import app.ads2.VideoIntentFactory
import flipboard.gui.CarouselPage
import app.util.ColorUtils
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginLayout
import flipboard.gui.bindView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.disposables.Disposable
import rx.DisposableObserver
import rx.bindTo
import app.util2.AndroidUtils
import app.ads.NativeVideoAdSession
import app.ads.clickThroughUrl
import app.ads.clickTrackingUrls
import app.ads.pickLargestMp4
import app.ads.trackingEvents
import java.util.concurrent.atomic.AtomicInteger

/**
 * The view is its own PlaybackHelper listener, so the helper calls back into onPlaybackProgress.
 * The view is also a FeedItemView and a CarouselPage for the feed that hosts it.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyle: Int = 0) : MarginLayout(context, set, defStyle), FeedItemView, CarouselPage, PlaybackHelper.Listener {

    private val promotedLabel: FLTextView by bindView(R.id.promoted_label)
    private val videoFrame: FrameLayout by bindView(R.id.promoted_video_frame)
    private val videoText: LinearLayout by bindView(R.id.promoted_video_text)
    private val playButton: ImageView by bindView(R.id.promoted_video_play_button)

    /** The play button over the video (shown again when the video comes back from full screen). */
    internal fun peekPlayButton(): ImageView = playButton
    private val videoView: FLFlippableVideoView by bindView(R.id.promoted_video_video_view)
    private val progressBar: ProgressBar by bindView(R.id.promoted_video_progress_bar)
    private val fallbackImage: FLMediaView by bindView(R.id.promoted_video_fallback_image)
    val title: FLTextView by bindView(R.id.promoted_video_title)
    val description: FLTextView by bindView(R.id.promoted_video_description)
    private val callToActionView: FLTextView by bindView(R.id.promoted_video_call_to_action)
    private val vastCallToActionButton: TextView by bindView(R.id.vast_call_to_action)
    private val vastLabel: TextView by bindView(R.id.vast_video_label)
    private val captionTextView: TextView by bindView(R.id.vast_video_caption)
    private val vastFooterLayout: View by bindView(R.id.vast_video_footer)

    var section: Section? = null
    var feedItem: FeedItem? = null
    private var subscription: Disposable? = null
    private var active: Boolean = false
    private var verificationSession: NativeVideoAdSession? = null
    private var videoInfo: Ad.VideoInfo? = null
    private var isVast: Boolean = false
    private var isVertical: Boolean = false
    private var videoUrl: String? = null
    // Which playback quartiles have already been reported
    internal var quartileReported = booleanArrayOf(false, false, false, false, false)
    private val playbackHelper: PlaybackHelper = PlaybackHelper(this)
    /**
     * Counts the ad registry events for this item's ad between onUnbind and the next
     * onPlaybackProgress. It is atomic because the registry callback may run off the layout
     * thread.
     */
    private var viewCount = AtomicInteger(0)
    private var isBlend: Boolean = false
    // Position to resume at once the video is prepared, or -1
    internal var playbackPosition = -1
    /**
     * Once the player reports that the buffer is 100% full, the verification session is
     * initialized with true. A session that was never created, or that has been released, is
     * skipped through the null check.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { mp, percent ->
        if (percent >= 100) {
            verificationSession?.initialize(true)
        }

    }

    /**
     * Blend mode switches the colors to theme colors unless the media is vertical. onLayout and
     * onMeasure also read this flag, so it should be set before the next layout pass.
     */
    fun setBlend(blend: Boolean) {
        isBlend = blend
        applyColors()
    }

    override fun getView(): VideoAdItemView {
        return this
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun setTopOffset(topOffset: Int): Boolean {
        return false
    }

    /**
     * Creates a session only when the ad has vendor verification scripts. VAST ads attach it to
     * the video view and plain ads attach it to the whole card, so isVast must already be set.
     */
    fun createVerificationSession() {
        feedItem?.flintAd?.let {
            it.vendor_verification_scripts?.let { scripts ->
                verificationSession = NativeVideoAdSession.create(if (isVast) videoView else this, context, scripts)
            }
        }
    }

    /**
     * Passes the active state on to the playback helper on every call, even when the state is
     * unchanged. The returned value is the requested state, not whether anything changed.
     */
    override fun setActive(active: Boolean): Boolean {
        playbackHelper.setActive(active)
        if (this.active != active) {
            this.active = active

        }
        return active
    }

    /**
     * Called by the playback helper. For looping videos it logs loopCount + 1 while the video is
     * visible, then resets the counter so the next report starts from zero.
     */
    override fun onPlaybackProgress(currentTime: Long) {
        //Verification Metrics Check for videos that loop
        videoInfo?.metric_values?.loops?.let {
            if (videoView.visibility == View.VISIBLE) {
                FeedAdManager.logTimedAdMetric(videoInfo?.metric_values?.loops, videoView.loopCount.toLong() + 1, feedItem?.flintAd, false, null, false)
                videoView.resetLoopCount()
            }
        }

        // Watched-time reporting applies only to VAST ads and is skipped while total watched time
        // is 1 or less.
        videoInfo?.metric_values?.playback_duration?.let {
            if (isVast) {
                val totalWatchedTime = videoView.totalWatchedTime.toLong()
                if (totalWatchedTime > 1L) {
                    FeedAdManager.logTimedAdMetric(it, totalWatchedTime, feedItem?.flintAd, false, null, false)
                }
            }
        }
        //Regular AdMetrics Check
        feedItem?.adMetricValues?.let {
            // A count of 0 is sent as null, so the viewed metric carries a count only when
            // registry events arrived for this ad since onUnbind.
            var count: Int? = viewCount.get()
            if (count == 0) {
                count = null
            }
            it.viewed?.let { event -> FeedAdManager.logAdMetricWithCount(event, currentTime, null, count, false) }
        }
        // Ends the event counting started in onUnbind. Plain ads then get a new verification
        // session, which replaces the one released here.
        subscription?.dispose()
        subscription = null
        if (!isVast) {
            verificationSession?.release()
            createVerificationSession()
        }
    }

    /**
     * Assigns videoInfo and isVast first, because applyColors, bindAdContent and
     * createVerificationSession all depend on them. The tag is set to the item so that code
     * holding only the view can find its item.
     */
    override fun bind(sourceReference: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        this.feedItem = feedItem
        videoInfo = feedItem.videoInfo
        // A VAST ad starts with its footer invisible, not gone, so the footer still takes part in
        // measuring. updateVisibility or showFallbackImage shows it once playback reports a state.
        isVast = this.feedItem?.vast != null
        applyColors()
        if (isVast) {
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            val text = feedItem.reason?.text
            if (text != null) {
                promotedLabel.text = text
            } else {
                // Plain ads use the item's reason text as the label and fall back to the generic
                // sponsored string.
                promotedLabel.text = context.getString(R.string.sponsored_title)
            }
        }
        bindAdContent()
        createVerificationSession()
        videoView.setOnBufferingUpdateListener(bufferingListener)

        tag = feedItem
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    /**
     * Resets the view counter and subscribes to the ad registry. Each emitted ad that is the same
     * instance as this item's flint ad adds one to viewCount, and onPlaybackProgress later reads
     * the total.
     */
    override fun onUnbind() {
        verificationSession?.close()
        if (!isVast) verificationSession?.start()
        viewCount.set(0)
        // Count the events reported for this item's ad
        subscription?.dispose()
        subscription = FeedAdManager.adRegistry.events().doOnNext { ad ->
            if (ad === feedItem?.flintAd) {
                viewCount.incrementAndGet()
            }
        }.subscribe()
    }

    /**
     * While a video URL is known, each connectivity change to connected starts playback again. The
     * stream goes through bindTo with this view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            FlipboardManager.instance.networkManager.observeConnectivity().filter { it.isConnected }.bindTo(this).subscribe { videoView.play() }
        }
    }

    /**
     * Only VAST sessions are released on detach. Plain-ad sessions are replaced in
     * onPlaybackProgress instead.
     */
    override fun onDetachedFromWindow() {
        if (isVast) {
            verificationSession?.release()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Subscribes once, for the life of the view, to the video view's state messages. Paused,
     * Stopped and Playing all hide the spinner and set the footer and play button for the current
     * mode. Preparing shows the spinner, and Prepared applies any pending resume position.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        applyColors()
        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        videoView.videoStateObservable.doOnNext { videoStateMessage ->
            when (videoStateMessage.state) {
                FLFlippableVideoView.VideoState.Paused -> {
                    updateVisibility()
                }
                FLFlippableVideoView.VideoState.Stopped -> {
                    updateVisibility()
                }
                FLFlippableVideoView.VideoState.Preparing -> {
                    progressBar.visibility = View.VISIBLE
                }
                FLFlippableVideoView.VideoState.Prepared -> {
                    if (playbackPosition > 0) {
                        videoView.seekTo(playbackPosition)
                        playbackPosition = -1
                    }
                }
                // On a playback error the exception is logged, and the poster image replaces the
                // video only when the item has a poster image. Otherwise the video view stays as
                // it is.
                FLFlippableVideoView.VideoState.Error -> {
                    CrashlyticsLogger.logException(IllegalStateException("Error playing video"))
                    if (feedItem != null && feedItem!!.posterImage != null) {
                        showFallbackImage()
                    }
                }
                FLFlippableVideoView.VideoState.Playing -> {
                    updateVisibility()
                }
                else -> {}
            }
        }.subscribe(DisposableObserver())
    }

    /**
     * Places children by mode. VAST vertical: footer pinned to the bottom and video from the top.
     * VAST horizontal: video and footer centered as a block. VAST blend: label, video and footer
     * stacked and centered. Plain ads: label on top, with the text either pinned at the bottom
     * (vertical) or placed under the video.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val leftWithPadding = paddingLeft
        val rightWithPadding = w - paddingRight
        val h = bottom - top
        if (isVast) {
            if (isVertical) {
                MarginLayout.layoutChildFromBottom(vastFooterLayout, h - paddingBottom, leftWithPadding, rightWithPadding, Gravity.CENTER_VERTICAL)
                MarginLayout.layoutChildFromTop(videoFrame, 0, 0, w, Gravity.CENTER)
            } else if (!isBlend) {
                val combinedHeight = videoView.measuredHeight + vastFooterLayout.measuredHeight
                val verticalPadding = (h - combinedHeight) / 2
                MarginLayout.layoutChildFromTop(videoFrame, verticalPadding, 0, w, Gravity.CENTER)
                // Pulls the footer up by half the gap between the measured and scaled video
                // height, so it sits under the visible picture. For example, measured 600 and
                // scaled 500 gives 50, so the footer top is verticalPadding + 550.
                val videoHeightDiff = (videoView.measuredHeight - videoView.scaledHeight) / 2
                MarginLayout.layoutChildFromTop(vastFooterLayout, verticalPadding + videoView.measuredHeight - videoHeightDiff, 0, w, Gravity.CENTER)
            } else {
                val smallPadding = resources.getDimensionPixelSize(R.dimen.item_space)
                val largePadding = resources.getDimensionPixelSize(R.dimen.item_space_more)
                this.setPadding(smallPadding, largePadding, smallPadding, largePadding)
                vastFooterLayout.setPadding(0, smallPadding, 0, 0)
                val combinedHeight = if (promotedLabel.visibility != View.GONE)
                    promotedLabel.measuredHeight + videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                else
                    videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                // Centers the stacked block: half of the leftover height goes above it. Each
                // layoutChildFromTop result is added to totalHeight, so the next child starts
                // where the previous one ended.
                val verticalPadding = (h - combinedHeight) / 2
                var totalHeight = verticalPadding
                totalHeight += MarginLayout.layoutChildFromTop(promotedLabel, totalHeight, 0, w, Gravity.CENTER_VERTICAL)
                totalHeight += MarginLayout.layoutChildFromTop(videoFrame, totalHeight, 0, w, Gravity.CENTER)
                MarginLayout.layoutChildFromTop(vastFooterLayout, totalHeight, 0, w, Gravity.CENTER)
            }
        } else {
            MarginLayout.layoutChildFromTop(promotedLabel, 0, leftWithPadding, rightWithPadding, Gravity.NO_GRAVITY)
            if (isVertical) {
                MarginLayout.layoutChildFromBottom(videoText, h - resources.getDimensionPixelSize(R.dimen.item_space_extra), leftWithPadding, rightWithPadding, Gravity.CENTER_VERTICAL)
                MarginLayout.layoutChildFromTop(videoFrame, 0, 0, w, Gravity.CENTER)
            } else {
                // The text block starts under the label plus the video frame, with their margins
                // included. This works because the frame is laid out from promotedLabel.bottom on
                // the next line.
                MarginLayout.layoutChildFromTop(videoText, MarginLayout.getMeasuredHeightWithMargins(promotedLabel) + MarginLayout.getMeasuredHeightWithMargins(videoFrame), leftWithPadding, rightWithPadding, Gravity.CENTER_VERTICAL)
                MarginLayout.layoutChildFromTop(videoFrame, promotedLabel.bottom, 0, w, Gravity.CENTER)
            }
        }
    }
    @SuppressLint("DrawAllocation")
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)

        // The orientation, URL, crop and click setup are recomputed only when the incoming size
        // differs from the last measured size. Repeated passes at the same size skip them.
        val best = feedItem?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles.pickLargestMp4()
        var force = false
        if (w != measuredWidth || h != measuredHeight) {
            isVertical = isVerticalMedia(best, w, h)
            videoUrl = resolveVideoUrl(best)

            // VAST ads crop to fit only when vertical, while plain ads crop only when horizontal.
            videoView.setCropToFit(if (isVast) isVertical else !isVertical)
            if (isVertical) {
                videoView.foreground = AndroidUtils.getDrawableById(context, R.color.image_foreground_darkening_mild)
            }

            if (videoUrl != null) {
                videoView.setVideoUrl(videoUrl)
            } else {
                CrashlyticsLogger.logException(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }
            setupClicks()
            applyVastColors()
        }

        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

        // VAST label rule: the label is kept, showing the item title, only when (height − label) ×
        // 1.6 exceeds the full height. For example, h 1000, footer 200 and label 50 gives 750 ×
        // 1.6 = 1200 > 1000, so the title is shown. Otherwise, or when there is no title, the
        // label is hidden.
        val height = h - vastFooterLayout.measuredHeight
        if (isVast) {
            if (((height - promotedLabel.measuredHeight) * 1.6) > h) {
                if (feedItem?.title != null) {
                    promotedLabel.text = feedItem?.title
                } else {
                    promotedLabel.visibility = View.GONE
                }
            } else {
                promotedLabel.visibility = View.GONE
            }
        }

        val availableHeight = if (promotedLabel.visibility != View.GONE) {
            height - promotedLabel.measuredHeight
        } else {
            height
        }

        // Plain horizontal ads use a square frame of side w, capped at 80% of availableHeight. For
        // example, w 1080 and availableHeight 1200 gives a cap of 960, so force is true and the
        // frame is 960 × 960. force also selects the small text sizes.
        val halfAvailableHeight = (availableHeight * 0.8).toInt()
        var videoWidth = w
        val videoHeight: Int = when {
            isVertical -> h
            isBlend -> availableHeight
            // VAST horizontal height is w divided by the media's width/height ratio, capped at
            // availableHeight. For example, 1920×1080 media at w 1080 gives 1080 / 1.777 = 607.
            // Without media the ratio is 1, which gives a square.
            isVast -> minOf((w / (if (best != null) best.width.toFloat() / best.height.toFloat() else 1f)).toInt(), availableHeight)
            else -> {
                force = w > halfAvailableHeight
                if (force) {
                    videoWidth = halfAvailableHeight
                }
                videoWidth
            }
        }

        applyTextSizes(force, widthMeasureSpec, availableHeight)
        val videoFrameWidthSpec = View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY)
        var videoFrameHeightSpec = View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)

        // When the label, text and video together reach the full height, the text is shrunk and
        // the frame takes whatever height is left. This check never runs for vertical media.
        if (!isVertical && h <= videoText.measuredHeight + videoHeight + promotedLabel.measuredHeight) {
            // The screen is too small. Make the text small and fit the video into the rest.
            applyTextSizes(true, widthMeasureSpec, availableHeight)
            videoFrameHeightSpec = View.MeasureSpec.makeMeasureSpec(availableHeight - videoText.measuredHeight - vastFooterLayout.measuredHeight, View.MeasureSpec.EXACTLY)
        }
        measureChildView(videoFrame, videoFrameWidthSpec, videoFrameHeightSpec)
        setMeasuredDimension(w, h)
    }

    /**
     * Prefers the URI of the largest VAST MP4, then the poster image's video URL. A null result
     * leads onMeasure to log the problem and show the fallback image.
     */
    private fun resolveVideoUrl(largestMediaFile: MediaFile?): String? =
            when {
                largestMediaFile?.uri != null -> largestMediaFile.uri
                feedItem?.posterImage?.videoURL != null -> feedItem?.posterImage?.videoURL
                else -> null
            }

    /**
     * With a media file, the video counts as vertical when it is taller than wide, or when its
     * height/width ratio is within 0.2 of the view's. For example, a view at 1.5 and media at 1.4
     * differ by 0.1, so the result is vertical. Blend mode always returns false here. Without a
     * media file, the flag from videoInfo is used.
     */
    private fun isVerticalMedia(largestMediaFile: MediaFile?, w: Int, h: Int): Boolean {
        return when {
            largestMediaFile != null -> !isBlend && (largestMediaFile.height.toFloat() / largestMediaFile.width.toFloat() > 1f || Math.abs(h.toFloat() / w.toFloat() - largestMediaFile.height.toFloat() / largestMediaFile.width.toFloat()) < .2f)
            videoInfo != null -> videoInfo !!.vertical
            else -> false
        }
    }

    /**
     * Applies only to plain ads. It sets the small or normal sizes and paddings, then measures the
     * text block with an UNSPECIFIED height, so videoText.measuredHeight reflects the new sizes.
     * The height argument receives availableHeight, not a spec.
     */
    private fun applyTextSizes(force: Boolean, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!isVast) {
            var titleTextSize: Int
            var descriptionTextSize: Int
            var textPaddingHorizontal: Int
            var textPaddingVertical: Int
            if (force) {
                titleTextSize = resources.getDimensionPixelSize(R.dimen.video_title_text_small)
                descriptionTextSize = resources.getDimensionPixelSize(R.dimen.video_description_title_small)
                textPaddingHorizontal = resources.getDimensionPixelSize(R.dimen.video_horizontal_padding_small)
                textPaddingVertical = resources.getDimensionPixelSize(R.dimen.video_vertical_padding_small)
            } else {
                titleTextSize = resources.getDimensionPixelSize(R.dimen.video_title_text_normal)
                descriptionTextSize = resources.getDimensionPixelSize(R.dimen.video_description_title_normal)
                textPaddingHorizontal = resources.getDimensionPixelSize(R.dimen.video_horizontal_padding_normal)
                textPaddingVertical = resources.getDimensionPixelSize(R.dimen.video_vertical_padding_normal)
            }

            title.setTextSizeAndUnit(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
            description.setTextSizeAndUnit(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize)
            callToActionView.setTextSizeAndUnit(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize)
            videoText.setPadding(textPaddingHorizontal, textPaddingVertical, textPaddingHorizontal, textPaddingVertical)
            measureChildView(videoText, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(heightMeasureSpec, View.MeasureSpec.UNSPECIFIED))
        }
    }

    /**
     * Theme colors are used only for blend ads that are not vertical. This runs from onMeasure
     * because isVertical is known only after measuring.
     */
    private fun applyVastColors() {
        if (isBlend && !isVertical) {
            vastCallToActionButton.setTextColor(AndroidUtils.resolveThemeColor(context, R.attr.buttonReducedContrast))
            vastCallToActionButton.setBackgroundResource(R.drawable.button_grey_background_with_outline)
            vastLabel.setTextColor(AndroidUtils.resolveThemeColor(context, R.attr.buttonReducedContrast))
            captionTextView.setTextColor(AndroidUtils.resolveThemeColor(context, R.attr.textPrimary))
        }
    }

    /**
     * The VAST and plain branches set up different click handlers. The listeners are set again
     * each time onMeasure sees a new size, which replaces the earlier ones.
     */
    private fun setupClicks() {
        if (isVast && videoUrl != null) {
            this.setOnClickListener {
                if (FlipboardManager.instance.networkManager.isConnected()) {

                    videoView.pause()

                    // Remember where to resume, unless the video had nearly ended.
                    val duration = videoView.duration
                    // A position less than 500 ms before the end is treated as finished. For
                    // example, duration 30000 and position 29700 gives 300 < 500, so -1 is passed
                    // and the player starts over.
                    val seekToEnd = duration - videoView.currentPosition < 500
                    playbackPosition = if (duration > 0 && !seekToEnd) videoView.currentPosition else -1

                    VideoIntentFactory.launchVideoForResult(ActionTracker.getActivity(this), this, feedItem, videoUrl, videoInfo?.metric_values, isVertical, playbackPosition, this.quartileReported, section, ExtrasHandler(this))
                    AdHelper.trackFullscreen(feedItem?.adMetricValues, feedItem?.flintAd, verificationSession, feedItem?.vast.trackingEvents(), false)
                } else {
                    AndroidUtils.showShortToastRes(context, R.string.network_not_available)
                }
            }
            // Each progress callback sends the position to the tracker along with the shared
            // quartile array. At 100 the card is restored on the UI thread through
            // ShowVideoAction.
            videoView.setDurationCallback { currentPosition ->
                AdHelper.trackPlaybackPosition(feedItem, currentPosition, videoInfo?.metric_values, verificationSession, videoView.duration.toFloat(), context, feedItem?.vast.trackingEvents(), quartileReported, false, false)
                if (currentPosition == 100) {
                    FlipboardManager.instance.runOnUiThread(ShowVideoAction(this))
                }
            }
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.play()
            }
        } else {
            if (videoUrl != null) {
                // Plain ads open the video in full screen only when videoInfo exists, but the
                // fullscreen event is logged on every tap of the frame.
                videoFrame.setOnClickListener {
                    videoInfo?.let { info ->
                        VideoIntentFactory.launchAdVideo(context, info, section)
                    }
                    AdHelper.trackFullscreen(feedItem?.adMetricValues, feedItem?.flintAd, query = false)
                }
            }

            // The same handler serves the whole card and the text block: it logs the ad's click
            // tracking URLs, then opens the item's source URL.
            val clickListener = View.OnClickListener {
                FeedAdManager.logAdClick(feedItem?.clickTrackingUrls, feedItem?.flintAd)
                FeedAdManager.openAdLink(ActionTracker.getActivity(this), section, feedItem?.flintAd, feedItem?.sourceURL)
            }
            this.setOnClickListener(clickListener)
            videoText.setOnClickListener(clickListener)
        }
    }

    private fun bindAdContent() {
        if (feedItem != null) {
            if (isVast) {
                // VAST videos do not loop. The call-to-action text prefers cta_text over
                // callToActionText, and each text view is hidden when its value is missing.
                videoView.setLooping(false)
                AndroidUtils.setTextOrHide(vastLabel, feedItem!!.reason?.text)
                AndroidUtils.setTextOrHide(captionTextView, feedItem!!.caption)
                AndroidUtils.setTextOrHide(vastCallToActionButton, if (feedItem!!.cta_text != null) feedItem!!.cta_text else feedItem!!.callToActionText)
                vastCallToActionButton.setOnClickListener {
                    // Keeps the current position (or -1 when the duration is unknown) so that
                    // playback can resume there, then logs the VAST click trackers and opens the
                    // VAST click-through URL.
                    playbackPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
                    FeedAdManager.logAdClick(feedItem?.vast.clickTrackingUrls(), feedItem?.flintAd)
                    FeedAdManager.openAdLink(ActionTracker.getActivity(this), section, feedItem?.flintAd, feedItem?.vast.clickThroughUrl())
                }
            } else {
                title.text = feedItem!!.title
                description.text = feedItem!!.description
                val cta = if (feedItem!!.cta_text != null) feedItem!!.cta_text else feedItem!!.callToActionText
                AndroidUtils.setTextOrHide(callToActionView, cta)
            }
        }
    }

    /**
     * Replaces the video with the item's medium poster image. The footer and play button follow
     * the same per-mode rule as updateVisibility.
     */
    private fun showFallbackImage() {
        ImageLoader.with(context).load(feedItem?.posterImage?.mediumURL).into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    /**
     * VAST ads show their footer and never the play button. Plain ads hide the footer and show the
     * play button. Both hide the spinner.
     */
    private fun updateVisibility() {
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    /**
     * Non-blend or vertical cards use the item's hex colors, falling back to the theme text color
     * and black, with a bold serif title. Blend cards use theme colors with a bold title.
     * isVertical is only set in onMeasure, so calls made before the first measure treat the media
     * as horizontal.
     */
    private fun applyColors() {
        val textColor: Int
        val backgroundColor: Int
        if (!isBlend || isVertical) {
            if (feedItem?.textColor != null) {
                textColor = ColorUtils.parseHexColor(feedItem!!.textColor)
            } else {
                textColor = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
            }
            if (feedItem?.backgroundColor != null) {
                backgroundColor = ColorUtils.parseHexColor(feedItem!!.backgroundColor)
            } else {
                backgroundColor = Color.BLACK
            }
            title.setTypeface(FlipboardManager.instance.boldSerifTypeface)
        } else {
            textColor = (AndroidUtils.resolveThemeColor(context, R.attr.textPrimary))
            backgroundColor = AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault)
            title.setTypeface(FlipboardManager.instance.boldTypeface)
        }
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        this.setBackgroundColor(backgroundColor)
    }
}
