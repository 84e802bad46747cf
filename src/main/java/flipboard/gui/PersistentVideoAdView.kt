/*
 * Shows one video ad in a feed that plays inline and shrinks into a compact strip as a collapse
 * fraction goes from 0 to 1. bind must run first, because it fills the lateinit ad, URL and
 * manager fields that the click handlers, slide, viewed and playback callbacks read. onMeasure
 * works out collapseDistance. onLayout turns the laid-out child positions into travel distances,
 * and onSlide multiplies those by the fraction to move, scale and fade the children. Playback
 * callbacks drive the progress bar and metric tracking, and a verification session is opened in
 * bind, released after the view is seen and closed on recycle.
 */
package flipboard.gui

import app.ads.NativeVideoAdSession
import app.ads.clickThroughUrl
import app.ads.clickTrackingUrls
import app.ads.pickLargestMp4
import app.ads.trackingEvents
import ads.AdHelper
import app.ads2.ActionTracker
import app.ads2.AdVisibilityTracker
import app.ads2.VideoIntentFactory
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import flipboard.gui.CarouselPage
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.roundToInt
import app.util.inverseLerp
import app.util2.AndroidUtils

/**
 * A video ad view that can shrink down to a tiny version as it collapses.
 */
class PersistentVideoAdView(context: Context, layoutResId: Int) : MarginLayout(context), CarouselPage,
                                                            AdVisibilityTracker.Listener, Floater<PersistentVideoAdView> {

    /**
     * The lateinit fields below are assigned only in bind, after its early-return checks pass;
     * reading one before that throws UninitializedPropertyAccessException.
     */
    private lateinit var section: Section
    private lateinit var adItem: FeedItem
    private lateinit var videoUrl: String
    private lateinit var adManager: FeedAdManager
    /**
     * Shared between inline playback tracking and the detail screen, which hands back an updated
     * array that replaces this one.
     */
    private lateinit var firedQuartileMetrics: BooleanArray
    /**
     * Non-null only between bind, when scripts exist and no impression was logged, and onViewed or
     * recycle. It is initialized when buffering completes.
     */
    private var verificationSession: NativeVideoAdSession? = null

    private var autoPlayEnabled: Boolean = false
    /**
     * The last progress reported by the player, so that repeated identical onProgress values are
     * skipped; bind resets it to 0.
     */
    private var videoProgress: Float = 0f

    /**
     * Computed in onMeasure, read by onLayout and reported through getCollapseDistance.
     */
    override var collapseDistance = 0
        private set
    /**
     * The travel values are set in onLayout as offsets to the collapsed position, and onSlide
     * scales them by the fraction.
     */
    private var containerTravelY = 0f
    private var progressTravelY = 0f
    private var labelTravelX = 0f
    private var labelTravelY = 0f
    private var labelScale = 1f
    private var ctaTravelY = 0f
    private var overflowTravelY = 0f
    /**
     * Starts at 0, so an initial onSlide(0f) returns early and leaves the expanded state
     * untouched.
     */
    private var collapseFraction = 0f
    private var floaterDismissListener : IntSelectionListener? = null

    /**
     * Declaration order matters: Kotlin runs this block before the property initializers below,
     * and their findViewById calls need the inflated layout.
     */
    init {
        LayoutInflater.from(context).inflate(layoutResId, this)
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_12)
        setPadding(0, padding, 0, padding)
        setBackgroundColor(AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault))
    }

    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_16)
    private val playerView: PlayerView = findViewById(R.id.persistent_video_ad_video_player_view)
    private val playButton: View = findViewById(R.id.persistent_video_ad_video_play_button)
    private val loadingIndicator: View = findViewById(R.id.persistent_video_ad_video_loading_indicator)
    private val videoPlayerController = InlineVideoPlayer(playerView, loadingIndicator, playButton)
    private val videoContainer = findViewById<FrameLayout>(R.id.persistent_video_ad_video_container).also {
        it.setOnClickListener(this::onVideoClicked)
    }

    private val progressBar: FLProgressBar = findViewById(R.id.persistent_video_ad_progress)
    private val captionView : TextView = findViewById(R.id.persistent_video_ad_caption)
    private val labelView : TextView = findViewById(R.id.persistent_video_ad_label)
    private val ctaView : TextView = findViewById<TextView>(R.id.persistent_video_ad_cta).apply {
        setOnClickListener(this@PersistentVideoAdView::onCtaClicked)
    }
    private val overflowButton : View = findViewById<View>(R.id.persistent_video_ad_overflow).apply {
        setOnClickListener(this@PersistentVideoAdView::onOverflowClicked)
    }
    /**
     * Hidden until the last tenth of the collapse, when onSlide fades it in.
     */
    private val dismissButton : View = findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
        visibility = View.INVISIBLE
        alpha = 0f
        setOnClickListener(this@PersistentVideoAdView::onDismissClicked)
    }

    private val visibilityTracker = AdVisibilityTracker(this)
    /**
     * Read once at construction; a later config change does not affect an existing view.
     */
    private val reportButtonEnabled = !ConfigSettingStore.getConfig().disableAdReportButton

    /**
     * Pauses inline playback and opens the detail screen at the current progress, passing the
     * quartiles already fired. When the detail screen returns, its quartile array is stored and
     * inline playback resumes.
     */
    private fun onVideoClicked(v: View) {
        videoPlayerController.pauseVideo()
        VideoIntentFactory.launchVideoForResult(ActionTracker.getActivity(v), videoContainer, adItem, videoUrl,
                adItem.videoInfo?.metric_values, false, videoPlayerController.progress.toInt(),
                firedQuartileMetrics, section) { data ->
            data?.getBooleanArrayExtra("video_fired_imp")?.let { quartiles -> firedQuartileMetrics = quartiles }
            videoPlayerController.play()
        }
        AdHelper.trackFullscreen(adItem.videoInfo?.metric_values, adItem.flintAd, verificationSession,
                adItem.vast.trackingEvents(), adManager.isBrandSafetyEnabled)
    }

    /**
     * Pauses the video, logs the VAST click-tracking URLs, then opens the click-through target.
     */
    private fun onCtaClicked(v: View) {
        videoPlayerController.pauseVideo()
        val clickUrls = adItem.vast.clickTrackingUrls()
        FeedAdManager.logAdClick(clickUrls, adItem.flintAd)
        FeedAdManager.openAdLink(ActionTracker.getActivity(v), null, adItem.flintAd, adItem.vast.clickThroughUrl())
    }

    /**
     * Notifies the floater listener with the ad position only when flintAd exists, while the
     * manager dismiss and analytics event always happen. The progress is truncated to an int for
     * the event.
     */
    private fun onDismissClicked(v: View) {
        adItem.flintAd?.also {
            floaterDismissListener?.onValueSelected(it.position)
        }

        adManager.dismissAd()

        val bundle = Bundle().apply {
            putInt("progress", progressBar.progress.toInt())
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_dismissed", bundle)
    }

    private fun onOverflowClicked(v: View) {
        AdHelper.showReportDialog(ActionTracker.getActivity(v), section, adItem, v)
    }

    /**
     * Clears the player and progress before any check, so a rebind with no item or no MP4 leaves
     * the view stopped and keeps the earlier field values.
     */
    fun bind(adManager: FeedAdManager, section: Section, ad: Ad, initialAutoPlayState: Boolean = false) {
        // Reset players
        with(videoPlayerController) {
            clear()
        }
        videoProgress = 0f
        val item = ad.item
        if (item == null) return

        adItem = item
        this.section = section

        // Only the first creative is considered; the largest MP4 among its linear media files is
        // chosen, and if there is none, bind stops before autoplay, manager or captions are set.
        val creative = item.vast?.ad?.creatives?.firstOrNull()
        val selectedFile = creative?.linear?.mediaFiles.pickLargestMp4()
        val url = selectedFile?.uri
        if (selectedFile == null || url == null) return
        videoUrl = url
        videoPlayerController.bind(url, adItem.mimeType, playbackListener)

        autoPlayEnabled = initialAutoPlayState
        this.adManager = adManager

        firedQuartileMetrics = adManager.createQuartileMetrics(ad)
        val scripts = adItem.flintAd?.vendor_verification_scripts
        // A missing flintAd counts as not logged.
        val metricsAlreadyFired = adItem.flintAd?.impressionLogged ?: false
        verificationSession = if (scripts == null || metricsAlreadyFired) {
            null
        } else {
            NativeVideoAdSession.create(playerView, context, scripts)
        }

        AndroidUtils.setTextOrHide(captionView, adItem.caption)

        AndroidUtils.setTextOrHide(ctaView, adItem.cta_text ?: adItem.callToActionText)

        overflowButton.visibility = if (reportButtonEnabled) VISIBLE else GONE
    }

    override fun setOnFloaterDismissListener(listener: IntSelectionListener?) {
        floaterDismissListener = listener
    }

    /**
     * fraction 0 is fully expanded and 1 fully collapsed. The video scales from 1 down to 0.5; for
     * example, fraction 0.5 gives 0.75.
     */
    override fun onSlide(fraction: Float) {
        if (collapseFraction == fraction) return
        collapseFraction = fraction

        val scale = 1f - fraction * 0.5f

        // Clamping to at most 0.1 before mapping over 0..0.1 makes every fraction beyond 0.1 give
        // the same value as 0.1, so this fade only acts in the first tenth.
        val inFraction = 1f - fraction.coerceAtMost(0.1f).inverseLerp(0f, 0.1f)
        // Clamping to at least 0.9 makes every fraction below 0.9 give the same value as 0.9, so
        // this fade only acts in the last tenth.
        val outFraction = fraction.coerceAtLeast(0.9f).inverseLerp(0.9f, 1f)

        @Suppress("KotlinConstantConditions")
        val controlFadeFraction = when {
            // Fraction 0.1 matches the first branch. Between the two ranges the controls are fully
            // transparent: they fade out early and fade back in at their collapsed spots.
            fraction in 0.0f..0.1f -> inFraction
            fraction in 0.9f..1f -> outFraction
            else -> 0f
        }

        // The pivot is set to the top-left in onMeasure, so the video shrinks toward that corner
        // while sliding down by containerTravelY.
        videoContainer.also {
            it.scaleX = scale
            it.scaleY = scale
            it.translationY = containerTravelY * fraction
        }

        // Only the width scales, with pivotX 0, so the bar shortens toward its left edge to match
        // the half-width video.
        progressBar.also {
            it.scaleX = scale
            it.translationY = progressTravelY * fraction
        }

        // The caption only fades out and stays invisible for the rest of the collapse.
        captionView.also {
            if (it.visibility == GONE) return@also
            it.alpha = inFraction
            it.visibility = if (inFraction == 0f) INVISIBLE else VISIBLE
        }

        labelView.also {
            if (it.visibility == GONE) return@also
            // The label jumps to its collapsed spot past 0.5, while controlFadeFraction is 0, so
            // the jump is not seen. Its pivot sits at the right-center, so it shrinks toward the
            // dismiss button.
            it.translationX = if (fraction > 0.5f) labelTravelX else 0f
            it.translationY = if (fraction > 0.5f) labelTravelY else 0f
            it.scaleX = if (fraction > 0.5f) labelScale else 1f
            it.scaleY = if (fraction > 0.5f) labelScale else 1f
            it.alpha = controlFadeFraction
        }

        ctaView.also {
            if (it.visibility == GONE) return@also
            it.translationY = ctaTravelY * fraction
            it.alpha = controlFadeFraction
            it.visibility = if (controlFadeFraction == 0f) INVISIBLE else VISIBLE
        }

        if (reportButtonEnabled) {
            overflowButton.also {
                it.translationY = overflowTravelY * fraction
                it.alpha = controlFadeFraction
                it.visibility = if (controlFadeFraction == 0f) INVISIBLE else VISIBLE
            }
        }

        // The dismiss button appears only for fractions above 0.9.
        dismissButton.also {
            it.alpha = outFraction
            it.visibility = if (outFraction == 0f) INVISIBLE else VISIBLE
        }

    }

    override val view: PersistentVideoAdView
        get() = this

    /**
     * Inactive pages end the player session rather than just pausing, and the visibility tracker
     * follows the same flag.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            videoPlayerController.play()
        } else {
            videoPlayerController.endSession()
        }
        visibilityTracker.isActive = active
        return active
    }

    /**
     * Logs the viewed metric with the dwell time, then drops the verification session so the later
     * recycle release call is skipped.
     */
    override fun onViewed(dwellTimeMs: Long) {
        // Log the time the ad was in view.
        adItem.adMetricValues?.viewed?.also {
            FeedAdManager.logAdMetricWithCount(it, dwellTimeMs, null, null, adManager.isBrandSafetyEnabled)
        }
        verificationSession?.release()
        verificationSession = null
    }

    private val playbackListener = object : InlineVideoPlayer.PlaybackListener {
        override fun onPlayingChanged(playing: Boolean) {
        }

        override fun onBufferingComplete() {
            verificationSession?.initialize(true)
        }

        override fun onAdEventReceived(adEvent: AdEvent, appleLive: Boolean) {
            super.onAdEventReceived(adEvent, appleLive)
        }

        // Progress bar updates are posted to the view's UI thread, while percent tracking runs on
        // the calling thread once for each new progress value.
        override fun onProgress(newProgress: Float, millisPlayed: Long) {
            if (videoProgress != newProgress) {
                videoProgress = newProgress
                post { updateProgressBar(newProgress) }
                adItem.also {
                    AdHelper.trackPlaybackPercent(it, newProgress.toInt(), it.videoInfo?.metric_values, verificationSession,
                            millisPlayed.toFloat(), context, adItem.vast.trackingEvents(),
                            firedQuartileMetrics, false, adManager.isBrandSafetyEnabled, autoPlayEnabled)
                }
            }
        }

        // The duration is logged only when the ad has playback-duration metric values and the
        // session lasted more than 1 ms.
        override fun onSessionEnded(durationMs: Long, videoSize: Int) {
            val metricValues = adItem.videoInfo?.metric_values ?: return
            metricValues.playback_duration?.also {
                // Log playback duration if needed.
                if (durationMs > 1L) {
                    FeedAdManager.logTimedAdMetric(it, durationMs, adItem.flintAd, false, false, adManager.isBrandSafetyEnabled)
                }
            }
        }

        // Reaching exactly 100 dismisses the ad the same way as the dismiss button, but without
        // the analytics event.
        private fun updateProgressBar(newProgress: Float) {
            progressBar.progress = newProgress
            if (newProgress == 100f) {
                adItem.flintAd?.also {
                    floaterDismissListener?.onValueSelected(it.position)
                }
                adManager.dismissAd()
            }
        }

    }

    /**
     * When flintAd is null, neither the unlogged-impression log nor the session release happens.
     */
    fun onRecycled() {
        adItem.flintAd?.also {
            if (!it.impressionLogged) {
                FeedAdManager.log.d("persistent video ad recycled before its impression was logged")
            }
            verificationSession?.release()
        }
    }

    /**
     * Stacks the video, progress bar and caption from the top, adding each returned height to top.
     * The label goes at the left and the overflow button at the right, with the CTA placed just
     * left of the overflow button, all centered vertically in the space between top and bottom.
     */
    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val height = b - t
        val bottom = height - paddingBottom
        var top = paddingTop
        top += HELPER.layoutAtTop(videoContainer, top, left, right, Gravity.CENTER_HORIZONTAL)
        top += HELPER.layoutAtTop(progressBar, top, left, right, Gravity.CENTER_HORIZONTAL)
        top += HELPER.layoutAtTop(captionView, top, left, right, Gravity.LEFT)
        HELPER.layoutLeftEdge(labelView, left, top, bottom, Gravity.CENTER_VERTICAL)
        val ctaRight = right - HELPER.layoutRightEdge(overflowButton, right, top, bottom, Gravity.CENTER_VERTICAL)
        HELPER.layoutRightEdge(ctaView, ctaRight, top, bottom, Gravity.CENTER_VERTICAL)

        val collapseDistance = collapseDistance
        val controlsHeight = maxOf(labelView.height, dismissButton.height)

        // The dismiss button sits at collapseDistance, centered within the taller of the label and
        // dismiss heights, so it lines up with where the label travels.
        HELPER.layoutAtTop(dismissButton, collapseDistance + (controlsHeight - dismissButton.height) / 2, left, right, Gravity.RIGHT)

        // Each travel value is the offset from the current position to the collapsed one. For
        // example, the progress bar and the CTA are moved so that their bottoms end at height
        // minus spacing.
        containerTravelY = (spacing + collapseDistance - videoContainer.top).toFloat()
        progressTravelY = (height - spacing - progressBar.bottom).toFloat()
        labelTravelX = dismissButton.left - labelView.right.toFloat()
        labelTravelY = (collapseDistance + (controlsHeight - labelView.height) / 2 - labelView.top).toFloat()
        // The space left for the label is the space before the dismiss button, less the half-width
        // collapsed video and two spacings. For example, dismiss left 900, l 0, video width 1000
        // and spacing 40 give 320, so a 400-wide label gets scale 0.8.
        val labelTravel = dismissButton.left - l - videoContainer.width * 0.5f - spacing * 2
        labelScale = if (labelTravel < labelView.width) labelTravel / labelView.width else 1f
        ctaTravelY = (height - spacing - ctaView.bottom).toFloat()
        overflowTravelY = (height - spacing - overflowButton.bottom).toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSpec = heightMeasureSpec
        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        val videoMargins = videoContainer.layoutParams as ViewGroup.MarginLayoutParams
        val videoWidth = width - paddingLeft - paddingRight - videoMargins.leftMargin - videoMargins.rightMargin
        // The video fills the inner width at 16:9; for example, width 1024 gives height 576.
        val videoHeight = (videoWidth / (16.0f / 9)).roundToInt()
        videoContainer.measure(
                View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY))
        var height = videoContainer.run { HELPER.outerHeight(this) }

        measureChildView(progressBar, widthMeasureSpec, heightSpec)
        height += progressBar.run { HELPER.outerHeight(this) }

        measureChildView(captionView, widthMeasureSpec, heightSpec)
        height += captionView.run { HELPER.outerHeight(this) }

        measureChildView(ctaView, widthMeasureSpec, heightSpec)
        measureChildView(overflowButton, widthMeasureSpec, heightSpec)
        // The label is measured with the CTA and overflow widths counted as used, so it can only
        // take the rest of the row.
        measureChildWithMargins(labelView, widthMeasureSpec,
                HELPER.outerWidth(ctaView) + HELPER.outerWidth(overflowButton),
                heightSpec, 0)
        val controlsHeight = maxOf(HELPER.outerHeight(ctaView), HELPER.outerHeight(labelView), HELPER.outerHeight(overflowButton))
        height += controlsHeight

        // The dismiss button is measured but adds no height, because it overlays the collapsed
        // area.
        measureChildView(dismissButton, widthMeasureSpec, heightSpec)

        height += paddingTop + paddingBottom
        // Collapsing removes everything except two spacings, half the video height and the
        // progress bar. For example, height 900, spacing 40, video 576 and progress 8 give 900
        // minus 376, or 524.
        collapseDistance = height - (spacing + (videoContainer.measuredHeight * 0.5f).toInt() + progressBar.measuredHeight + spacing)

        videoContainer.also {
            it.pivotX = 0f
            it.pivotY = 0f
        }

        labelView.also {
            it.pivotX = labelView.width.toFloat()
            it.pivotY = labelView.height / 2f
        }

        progressBar.also {
            it.pivotX = 0f
        }
        setMeasuredDimension(width, height)
    }

}
