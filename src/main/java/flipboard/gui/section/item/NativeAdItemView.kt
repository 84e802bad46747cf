/*
 * Shows one native ad feed item. It handles Google Mobile Ads unified native ads, custom-format
 * ads, and other sponsored items, laid out as a header, media, title, excerpt and a bottom row of
 * logo, advertiser, call-to-action and overflow button. bind() resets the recycled child views,
 * fills them and picks the media view and its aspect ratio, which onMeasure and onLayout then use
 * to stack the children top-down. onLayout also works out the translation and scale targets that
 * applyCollapseProgress applies as a Floater from createFloater slides the page. Visibility
 * changes go to an AdVisibilityObserver, whose session callbacks pause or resume video and log
 * view time. wrapInNativeAdView registers only the asset views that bind left visible, so it must
 * run after bind.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ads.AdHelper
import app.ads3.mediaContentOf
import app.util2.AndroidUtils
import flipboard.gui.CarouselPage
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import common.AdVisibilityObserver
import app.ads2.activityOf
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.Floater
import flipboard.gui.IntSelectionListener
import flipboard.gui.MarginLayout
import flipboard.gui.section.SectionTextHelper
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedAdManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.util.inverseLerp
import app.util.lerp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Children are not laid out by XML rules: onMeasure and onLayout place each inflated child by
 * hand. maxHeight, when given, replaces the parent's height constraint, and sponsoredSlugOnTop
 * moves the promoted text from the bottom row to a line above the media.
 */
class NativeAdItemView(
        context: Context,
        layoutResId: Int,
        private val sponsoredSlugOnTop: Boolean,
        private val maxHeight: Int?,
) : MarginLayout(context), CarouselPage, AdVisibilityObserver.Listener, FeedItemView {
    /**
     * Gates only the automatic play and pause done in the session callbacks. The on-screen play
     * and mute buttons work whatever its value; create() sets it after construction.
     */
    private var shouldHandleVideo = true
    /**
     * Read once per instance, so a later change to the setting affects only views created
     * afterwards.
     */
    private val showOverflowButton = AdHelper.isAdReportButtonEnabled

    /**
     * Kotlin runs property initializers in declaration order, so this block must stay above the
     * findViewById properties below; otherwise the lookups run before the layout is inflated.
     */
    init {
        View.inflate(context, layoutResId, this)
        setBackgroundColor(AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault))
    }

    private val titleView: TextView = findViewById(R.id.constructed_native_ad_title)
    private val promotedTextView: TextView = findViewById(R.id.constructed_native_ad_promoted_text)
    private val ctaView: TextView = findViewById(R.id.constructed_native_ad_call_to_action)
    private val overflowButton: View = findViewById(R.id.constructed_native_ad_overflow_button)
    private val mediaImageView: FLMediaView = findViewById(R.id.constructed_native_ad_image)
    private val excerptView: TextView = findViewById(R.id.constructed_native_ad_excerpt)
    private val advertiserView: TextView = findViewById(R.id.constructed_native_ad_advertiser)

    private val dfpWrapper: View = findViewById(R.id.constructed_native_ad_dfp_wrapper)
    private val dfpMediaView: MediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview)

    private val adChoicesContainer: ViewGroup = findViewById(R.id.constructed_native_ad_choices_container)
    private val publisherLogoContainer: View = findViewById(R.id.constructed_native_ad_publisher_logo_container)
    private val publisherLogoView: ImageView = findViewById(R.id.constructed_native_ad_publisher_logo)

    private val playButton: ImageView = findViewById(R.id.dfp_mediaview_play_button)
    private val muteButton: ImageView = findViewById(R.id.dfp_mediaview_mute_button)
    private var isVideoPlaying: Boolean = false
    /**
     * Starts invisible and fully transparent; applyCollapseProgress fades it in only near the end
     * of a collapse. A tap reports the ad's position to the floater dismiss listener, and does
     * nothing if either is null.
     */
    private val dismissButton: View = findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
        visibility = View.INVISIBLE
        alpha = 0f
        setOnClickListener {
            adItem.flintAd?.position?.let {
                floaterDismissListener?.onValueSelected(it)
            }
        }
    }

    private val backgroundView: View = findViewById(R.id.constructed_native_ad_background)

    /**
     * Both items are set only by bind(). Dismiss taps, video callbacks and session callbacks read
     * them, and Kotlin throws if these run before the first bind.
     */
    private lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem
    private var floaterDismissListener: IntSelectionListener? = null
    /**
     * Lower bound on width/height for the media box: 1f keeps the media no taller than it is wide.
     */
    private var minAspectRatio: Float = 0f
    private var hasVideo: Boolean = false
    /**
     * Width/height of the media, where 0 means unknown and imageOrVideoAspectRatio substitutes a
     * default.
     */
    private var imageAspectRatio = 1.91f
    /**
     * One icon instance reused across binds. bind empties the container before adding it again,
     * because Android rejects adding a view that already has a parent.
     */
    private val adChoicesIcon: ImageView = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_width),
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_height))
        setOnClickListener {
            FeedAdManager.openAdLink(
                    activityOf(), null, contentItem.flintAd, contentItem.adChoicesClickUrl)
        }
    }

    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_16)
    /**
     * Starts true so that the first visible session starts the video. After that, onSessionEnded
     * sets it back only if the video was playing.
     */
    var shouldResumeVideo = true

    /**
     * Set by wrapInNativeAdView; createFloater uses it as the floating view when present.
     */
    private var nativeAdView: NativeAdView? = null

    override fun getView(): View = this

    /**
     * Guards the lateinit so callers can ask before the first bind.
     */
    override fun getItem(): FeedItem? = if (this::adItem.isInitialized) adItem else null

    /**
     * A null item leaves the previous binding in place.
     */
    override fun bind(section: Section?, sourceSection: Section?, item: FeedItem?) {
        item?.let { bind(it, section) }
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isFullWidth(): Boolean = false

    /**
     * Because views are recycled, every visibility, listener and media field that a branch below
     * may change is reset first. Each branch then shows only the parts its ad type provides.
     */
    fun bind(item: FeedItem, section: Section?) {
        adItem = item
        // Text, images and click URLs come from contentItem, the item this one refers to, while
        // the ad record and video state come from adItem.
        contentItem = item.refersTo ?: item

        val isDfpAd = adItem.dfpUnifiedNativeAd != null || contentItem.isDfpCustomTemplateAd
        // DFP ads use the author name as the advertiser slug, other native ads use the sponsor,
        // and anything else gets generated attribution text.
        val slug = if (isDfpAd) contentItem.authorDisplayName else {
            if (item.isNativeAd)
                contentItem.sponsor
            else
                SectionTextHelper.getAttributionText(context, null, contentItem, AndroidUtils.resolveThemeColor(context, R.attr.textTertiary), true, false, true)
        }

        // Per-bind media state read by imageOrVideoAspectRatio during measure; without the reset,
        // a previous ad's ratio would carry over.
        minAspectRatio = 0f
        hasVideo = false
        imageAspectRatio = 1.91f
        if (contentItem.isDfpCustomTemplateAd) {
            // Only a constrained (maxHeight) non-video custom-format ad gets the square floor. If
            // flintAd is null, the comparison with false fails and no floor is set.
            if (maxHeight != null && adItem.flintAd?.isDfpVideoAd == false) {
                minAspectRatio = 1f
            }
        }

        AndroidUtils.setTextOrHide(titleView, contentItem.strippedTitle)
        AndroidUtils.setTextOrHide(excerptView, contentItem.strippedExcerptText ?: contentItem.subtitle)
        AndroidUtils.setTextOrHide(ctaView, contentItem.callToActionText)
        promotedTextView.text = context.getString(if (contentItem.isDfpCustomTemplateAd) R.string.sponsored_title else R.string.advertisement_slug)
        mediaImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        mediaImageView.reset()
        mediaImageView.visibility = View.GONE
        dfpWrapper.visibility = View.GONE
        publisherLogoContainer.visibility = View.GONE
        advertiserView.visibility = View.GONE
        adChoicesContainer.removeAllViews()
        adChoicesContainer.visibility = View.GONE
        muteButton.visibility = View.GONE
        playButton.visibility = View.GONE
        backgroundView.visibility = View.GONE

        // The overflow button is shown or hidden by the per-instance setting, not by ad type.
        overflowButton.visibility = if (showOverflowButton) View.VISIBLE else View.GONE

        val availableImage = contentItem.availableImage

        overflowButton.setOnClickListener {
            AdHelper.showReportDialog(activityOf(), section, item, this)
        }
        // DFP path. Either ad object may supply media; if both are present, the custom-format
        // block runs second and its aspect ratio and video controller win.
        if (isDfpAd) {
            AndroidUtils.setTextOrHide(advertiserView, slug)

            // For a unified ad the media wrapper is shown even without video. The wrapper then
            // becomes the media box measured with the image's aspect ratio, or the 1.91 default
            // when there is no image.
            adItem.dfpUnifiedNativeAd?.let { nativeAd ->
                val mediaContent = nativeAd.mediaContent

                if ((mediaContent != null) && mediaContent.hasVideoContent()) {
                    hasVideo = true
                    val videoController = mediaContent.videoController
                    bindVideoController(videoController)
                    dfpWrapper.visibility = View.VISIBLE
                    // A media aspect ratio of 0 falls back to the image's ratio; if there is no
                    // image, it stays 0 so that imageOrVideoAspectRatio picks the 1.77 video
                    // default.
                    imageAspectRatio = if (mediaContent.aspectRatio == 0f) {
                        availableImage?.aspectRatio() ?: 0f
                    } else {
                        mediaContent.aspectRatio
                    }
                } else {
                    dfpWrapper.visibility = View.VISIBLE

                    availableImage?.let {
                        imageAspectRatio = it.aspectRatio()
                    }
                }

                nativeAd.icon?.uri?.let { uri ->
                    publisherLogoContainer.visibility = View.VISIBLE
                    ImageLoader.with(context).load(uri.toString()).into(publisherLogoView)
                }
            }

            // Custom-format ads get no SDK-managed views, so every tappable asset reports its own
            // click via performAdClick with the asset name the SDK expects.
            val customTemplateAd = adItem.dfpNativeCustomTemplateAd
            if (customTemplateAd != null) {
                val mediaContent = customTemplateAd.mediaContentOf()
                if ((mediaContent != null) && mediaContent.hasVideoContent()) {
                    hasVideo = true
                    val videoController = mediaContent.videoController
                    bindVideoController(videoController)
                    dfpWrapper.visibility = View.VISIBLE
                    dfpMediaView.setMediaContent(mediaContent)
                    imageAspectRatio = if (mediaContent.aspectRatio == 0f) {
                        availableImage?.aspectRatio() ?: 0f
                    } else {
                        mediaContent.aspectRatio
                    }
                } else if (availableImage != null) {
                    mediaImageView.visibility = View.VISIBLE

                    ImageLoader.with(context)
                            .asBitmap()
                            .placeholder(R.drawable.light_gray_box)
                            .load(availableImage)
                            .into(mediaImageView)

                    imageAspectRatio = availableImage.aspectRatio()
                    mediaImageView.setOnClickListener {
                        performAdClick(customTemplateAd, "image")
                    }
                }

                contentItem.authorImage?.let { authorImage ->
                    ImageLoader.with(context).load(authorImage).into(publisherLogoView)
                    publisherLogoContainer.visibility = View.VISIBLE
                    publisherLogoView.setOnClickListener {
                        performAdClick(customTemplateAd, "logo")
                    }
                }

                titleView.setOnClickListener {
                    performAdClick(customTemplateAd, "headline")
                }

                ctaView.setOnClickListener {
                    performAdClick(customTemplateAd, "call_to_action")
                }

                excerptView.setOnClickListener {
                    performAdClick(customTemplateAd, "body")
                }

                advertiserView.setOnClickListener {
                    performAdClick(customTemplateAd, "advertiser")
                }

                // Taps on the empty background count as headline clicks.
                backgroundView.setOnClickListener {
                    performAdClick(customTemplateAd, "headline")
                }
            }

            // The full-size background view is the whitespace tap target; the config flag turns it
            // off for DFP ads. Non-DFP ads leave it hidden from the reset above.
            backgroundView.visibility = if (ConfigSettingStore.getConfig().disableWhitespaceTapsInDFPNativeAds) View.GONE else View.VISIBLE
        } else {
            AndroidUtils.setTextOrHide(advertiserView, slug)

            if (availableImage != null) {
                mediaImageView.visibility = View.VISIBLE

                ImageLoader.with(context)
                        .asBitmap()
                        .placeholder(R.drawable.light_gray_box)
                        .load(availableImage)
                        .into(mediaImageView)

                imageAspectRatio = availableImage.aspectRatio()
            }

            // The ad-choices icon opens contentItem's ad-choices URL through FeedAdManager when
            // tapped.
            contentItem.adChoicesImage?.let { adChoicesImage ->
                adChoicesContainer.visibility = View.VISIBLE
                adChoicesContainer.addView(adChoicesIcon)
                ImageLoader.with(context)
                        .asBitmap()
                        .load(adChoicesImage)
                        .into(adChoicesIcon)
            }

            contentItem.logoUrl?.let { logoUrl ->
                ImageLoader.with(context).load(logoUrl).into(publisherLogoView)
                publisherLogoContainer.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Called with each visibility change after the session tracker has been told.
     */
    var onPageOffsetChanged: (Boolean) -> Unit = {}
    /**
     * Receives this view's visibility changes and calls back onSessionBegun and onSessionEnded as
     * a Listener.
     */
    private val sessionTracker = AdVisibilityObserver(this)

    override fun onVisibilityChanged(visible: Boolean) : Boolean {
        sessionTracker.onVisibilityChanged(visible)
        onPageOffsetChanged.invoke(visible)
        return visible
    }

    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}

    /**
     * Plays once per session start only when shouldResumeVideo is set, then clears the flag. For
     * example, the first session plays; if the user paused before it ended, the next session does
     * not resume.
     */
    override fun onSessionBegun() {
        if (shouldResumeVideo && shouldHandleVideo) {
            adItem.dfpMediaContent?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun.invoke()
    }

    override fun onSessionEnded(duration: Long) {
        if (shouldHandleVideo) {
            adItem.dfpMediaContent?.videoController?.pause()
            // Resume on the next session only if the video was playing.
            if (isVideoPlaying) {
                shouldResumeVideo = true
            }
        }
        // Logs the viewed metric with the session length passed in by the tracker, when the item
        // has one.
        contentItem.adMetricValues?.viewed?.let {
            FeedAdManager.logAdMetricWithCount(it, duration, null, null, false)
        }
        onSessionEnded.invoke()
    }


    /**
     * Collapse targets: pageOffset 0 is the full card and 1 is the collapsed floater. onMeasure
     * fills collapseDistance and onLayout fills the rest, so they hold values from the latest
     * measure and layout pass.
     */
    private var pageOffset: Float = 0f
    private var collapseDistance = 0
    private var translationDistance = 0f
    private var ctaBottomDistance = 0f
    private var ctaScale = 1f
    private var iconBottomDistance = 0f
    private var overflowScale = 1f
    private var promotedTranslationX = 0f
    private var promotedTranslationY = 0f
    private var promotedScale = 1f
    private var imageTranslationScale = 0f

    /**
     * The view is captured once when the floater is created, so call this after wrapInNativeAdView
     * to get the wrapper; collapseDistance is read live on each access.
     */
    fun createFloater(): Floater<ViewGroup> {
        return object : Floater<ViewGroup> {
            override val view: ViewGroup = nativeAdView ?: this@NativeAdItemView

            override val collapseDistance: Int
                get() = this@NativeAdItemView.collapseDistance

            override fun onSlide(pageOffset: Float) {
                this@NativeAdItemView.applyCollapseProgress(pageOffset)
            }

            override fun setOnFloaterDismissListener(listener: IntSelectionListener?) {
                this@NativeAdItemView.floaterDismissListener = listener
            }
        }
    }

    /**
     * Moves this view's background color and padding onto a new NativeAdView and nests this view
     * inside it, so the SDK can track clicks on the registered asset views. Media and icon are
     * registered only if bind made them visible.
     */
    fun wrapInNativeAdView(): NativeAdView {
        setBackgroundResource(0)
        val nativeAdView = NativeAdView(context)
        nativeAdView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = nativeAdView.context.resources.getDimensionPixelSize(R.dimen.spacing_16)
        nativeAdView.setPadding(padding, padding, padding, padding)
        nativeAdView.setBackgroundColor(AndroidUtils.resolveThemeColor(nativeAdView.context, R.attr.backgroundDefault))
        nativeAdView.addView(this)

        if (!ConfigSettingStore.getConfig().disableWhitespaceTapsInDFPNativeAds) {
            // Matches bind: when whitespace taps are allowed, the full-size background stands in
            // as the headline, so taps anywhere count as a headline click.
            nativeAdView.headlineView = backgroundView
        } else {
            nativeAdView.headlineView = titleView
        }

        nativeAdView.callToActionView = ctaView
        nativeAdView.bodyView = excerptView
        if (dfpWrapper.visibility == View.VISIBLE) {
            nativeAdView.mediaView = dfpMediaView
        }
        nativeAdView.advertiserView = advertiserView
        if (publisherLogoContainer.visibility == View.VISIBLE) {
            nativeAdView.iconView = publisherLogoView
        }

        this.nativeAdView = nativeAdView

        return nativeAdView
    }

    /**
     * Applies a slide position to the children. pageOffset moves from 0 (expanded) to 1
     * (collapsed); the media shrinks toward half size and moves up, and text fades early.
     */
    private fun applyCollapseProgress(pageOffset: Float) {
        // Unchanged offsets are skipped, so repeated slide events cost nothing.
        if (this.pageOffset == pageOffset) return

        this.pageOffset = pageOffset

        val collapseScale = lerp(pageOffset, 1f, 0.5f)

        // Fade certain content out early.
        val floaterVisibility = 1f - inverseLerp(pageOffset.coerceAtMost(0.1f), 0f, 0.1f)
        // Stays 0 up to 0.9 and rises to 1 at 1: at 0.95 it is 0.5.
        val dismissVisibility = inverseLerp(pageOffset.coerceAtLeast(0.9f), 0.9f, 1f)
        // Promoted text and row buttons show only near either end of the collapse.
        val controlsVisibility = if (pageOffset in 0f..0.1f) {
            floaterVisibility
        } else if (pageOffset in 0.9f..1f) {
            dismissVisibility
        } else {
            0f
        }

        // With a top-left pivot set in onMeasure, scaling shrinks the media toward its top-left
        // corner while translationY carries its top down to collapseDistance at offset 1.
        dfpWrapper.let {
            it.scaleX = collapseScale
            it.scaleY = collapseScale
            it.translationY = translationDistance * pageOffset
        }
        fadeView(titleView, floaterVisibility)
        fadeView(excerptView, floaterVisibility)
        fadeView(publisherLogoContainer, floaterVisibility)
        fadeView(advertiserView, floaterVisibility)

        promotedTextView.let {
            // At offsets above 0.5, the promoted text snaps beside the dismiss button at the
            // collapsed row, scaled down if it would overlap the half-size media.
            it.translationX = if (pageOffset <= 0.5f) 0f else promotedTranslationX
            it.translationY = if (pageOffset <= 0.5f) 0f else promotedTranslationY
            it.scaleX = if (pageOffset <= 0.5f) 1f else promotedScale
            it.scaleY = if (pageOffset <= 0.5f) 1f else promotedScale
            it.alpha = controlsVisibility
        }

        if (ctaView.visibility != View.GONE) {
            ctaView.let {
                // CTA and overflow drop to the view's bottom edge after 0.5, scaled to fit beside
                // the half-size media, around the bottom-right pivots set in onMeasure.
                it.translationY = if (pageOffset <= 0.5f) 0f else ctaBottomDistance
                it.scaleX = ctaScale
                it.scaleY = ctaScale
                it.alpha = controlsVisibility
            }
        }
        overflowButton.let {
            it.translationY = if (pageOffset <= 0.5f) 0f else iconBottomDistance
            it.scaleX = overflowScale
            it.scaleY = overflowScale
            it.alpha = controlsVisibility
        }
        // Play and mute sit at the media's bottom edge, so they move with that edge; see
        // imageTranslationScale.
        if (playButton.visibility != View.GONE) {
            playButton.translationY = imageTranslationScale * pageOffset
        }
        if (muteButton.visibility != View.GONE) {
            muteButton.translationY = pageOffset * imageTranslationScale
        }

        fadeView(dismissButton, dismissVisibility)
    }

    /**
     * Views the bind hid as GONE are left untouched. At alpha 0 a view becomes INVISIBLE, so it
     * keeps its space but stops taking touches until it fades back in.
     */
    private fun fadeView(view: View, alpha: Float) {
        if (view.visibility != View.GONE) {
            view.alpha = alpha
            view.visibility = if (alpha == 0f) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Custom play and mute buttons are shown only when the SDK enables custom controls. The
     * lifecycle callbacks run in either case and keep isVideoPlaying current for the play toggle
     * and for the session resume rule.
     */
    private fun bindVideoController(videoController: VideoController) {
        if (videoController.isCustomControlsEnabled) {
            muteButton.visibility = View.VISIBLE
            muteButton.setOnClickListener {
                // The icon is chosen from the state before toggling: a muted video gets the
                // sound-on icon and is then unmuted.
                muteButton.setImageDrawable(AndroidUtils.getDrawableOrThrow(context, if (videoController.isMuted) R.drawable.ic_sound_on else R.drawable.ic_sound_off))
                videoController.mute(!videoController.isMuted)
            }

            playButton.visibility = View.VISIBLE
            // The play icon is not changed here; onVideoPlay and onVideoPause swap it when the SDK
            // reports the change.
            playButton.setOnClickListener {
                if (isVideoPlaying) {
                    videoController.pause()
                } else {
                    videoController.play()
                }

            }
        }

        videoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoStart() {
                isVideoPlaying = true
                super.onVideoStart()
            }

            override fun onVideoPlay() {
                isVideoPlaying = true
                playButton.setImageDrawable(AndroidUtils.getDrawableOrThrow(context, R.drawable.ic_pause))
                super.onVideoPlay()
            }

            override fun onVideoPause() {
                isVideoPlaying = false
                playButton.setImageDrawable(AndroidUtils.getDrawableOrThrow(context, R.drawable.ic_play))
                super.onVideoPause()
            }

            // When the video ends, the ad's position is reported to the dismiss listener, the same
            // as a dismiss-button tap.
            override fun onVideoEnd() {
                isVideoPlaying = false
                playButton.setImageDrawable(AndroidUtils.getDrawableOrThrow(context, R.drawable.ic_play))
                adItem.flintAd?.position?.let {
                    floaterDismissListener?.onValueSelected(it)
                }
                super.onVideoEnd()
            }
        }
    }

    /**
     * Opens contentItem's source URL, fires its click trackers, then tells the SDK which asset was
     * tapped so it records the click.
     */
    private fun performAdClick(ad: NativeCustomFormatAd, internalAsset: String) {
        FeedAdManager.openAdLink(activityOf(), null, adItem.flintAd, contentItem.sourceURL)
        FeedAdManager.logAdClick(contentItem.getClickTrackingUrls(), contentItem.flintAd)
        ad.performClick(internalAsset)
    }

    /**
     * Measures children top to bottom while the used height (slop) builds up: title, the bottom
     * row, the media, then the excerpt sized to what remains. It then stores collapseDistance and
     * the scale pivots.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With maxHeight set, the parent's height constraint is ignored in favor of at most
        // maxHeight.
        val parentHeightSpec = if (maxHeight != null) {
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(parentHeightSpec)
        val contentWidth = widthSize - paddingLeft - paddingRight
        val contentHeight = heightSize - paddingTop - paddingBottom

        measureChildWithSpecs(adChoicesContainer, widthMeasureSpec, parentHeightSpec)
        measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, parentHeightSpec, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, parentHeightSpec, 0)
        measureChildWithMargins(titleView, widthMeasureSpec, 0, parentHeightSpec, 0)
        // rowSlop is the height already used above; the bottom-row items are measured after
        // subtracting it.
        var rowSlop = outerHeight(titleView)
        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, parentHeightSpec, rowSlop)
        measureChildWithMargins(ctaView, widthMeasureSpec, 0, parentHeightSpec, rowSlop)
        measureChildWithMargins(overflowButton, widthMeasureSpec, 0, parentHeightSpec, rowSlop)
        // The advertiser text gets only the width left beside the logo, CTA and overflow button.
        val usedWidth = outerWidth(publisherLogoContainer) + outerWidth(ctaView) + outerWidth(overflowButton)
        // Row height is the tallest item in the row. When the slug is at the bottom, advertiser
        // and promoted text stack inside the row, so their heights add; when it is on top, it
        // counts toward the used height instead.
        val rowHeight = if (sponsoredSlugOnTop) {
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, parentHeightSpec, rowSlop)
            rowSlop += outerHeight(promotedTextView)
            measureChildWithMargins(advertiserView, widthMeasureSpec, usedWidth, parentHeightSpec, rowSlop)
            maxOf(outerHeight(publisherLogoContainer), outerHeight(advertiserView), outerHeight(ctaView), outerHeight(overflowButton))
        } else {
            measureChildWithMargins(advertiserView, widthMeasureSpec, usedWidth, parentHeightSpec, rowSlop)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, usedWidth, parentHeightSpec, rowSlop)
            maxOf(outerHeight(publisherLogoContainer), outerHeight(advertiserView) + outerHeight(promotedTextView), outerHeight(ctaView), outerHeight(overflowButton))
        }
        val mediaSlop = rowSlop + rowHeight
        val mediaWidth = contentWidth
        // For example, a 1000px content width at ratio 1.91 gives 523.56, rounded to 524px; with a
        // square floor and a ratio of 0.8, the ratio becomes 1 and the height 1000px.
        var mediaHeight = (mediaWidth / imageOrVideoAspectRatio).roundToInt()

        // Under a height limit, the media is cut down to fit what the header, title and row leave,
        // less its own margins.
        if (MeasureSpec.getMode(parentHeightSpec) != MeasureSpec.UNSPECIFIED) {
            val mediaLp = imageOrVideoView.layoutParams as MarginLayoutParams
            mediaHeight = min(
                    contentHeight - mediaSlop - mediaLp.topMargin - mediaLp.bottomMargin, mediaHeight)
        }

        imageOrVideoView.measure(
                MeasureSpec.makeMeasureSpec(mediaWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY))

        var textSlop = mediaSlop + outerHeight(imageOrVideoView)

        // With no height limit, the excerpt takes as many lines as it needs.
        if (MeasureSpec.getMode(parentHeightSpec) == MeasureSpec.UNSPECIFIED) {
            // Measure unrestrained.
            measureChildWithSpecs(excerptView, widthMeasureSpec, parentHeightSpec)
            textSlop += outerHeight(excerptView)
        } else {
            // If we have room, we should just expand the text to fill the remaining space.
            val excerptLp = excerptView.layoutParams as MarginLayoutParams
            val availableHeight = contentHeight - textSlop - excerptLp.topMargin - excerptLp.bottomMargin
            // Whole lines that fit: 130px of space with a 40px line height allows 3 lines.
            val maxExcerptLines = availableHeight / excerptView.lineHeight

            if (maxExcerptLines < 1) {
                // Not even one line fits, don't show it.
                excerptView.visibility = View.GONE
            } else {
                excerptView.maxLines = maxExcerptLines
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, parentHeightSpec, textSlop)
                textSlop += outerHeight(excerptView)
            }
        }

        measureChildWithSpecs(dismissButton, widthMeasureSpec, parentHeightSpec)

        // resolveSize keeps the content height when unconstrained, caps it under AT_MOST, and uses
        // the given size under EXACTLY.
        val measuredHeight = resolveSize(textSlop + paddingTop + paddingBottom, parentHeightSpec)

        // The collapse travel is the full height minus half the media height. For example, 900 -
        // 0.5 * 524 gives 638.
        collapseDistance = measuredHeight - (0.5f * dfpWrapper.measuredHeight).toInt()

        // Pivots use sizes from the previous layout pass: media shrinks toward its top-left, CTA
        // and overflow toward their bottom-right corners, and promoted text toward the middle of
        // its end edge.
        dfpWrapper.pivotX = 0f
        dfpWrapper.pivotY = 0f
        ctaView.pivotX = ctaView.width.toFloat()
        ctaView.pivotY = ctaView.height.toFloat()
        overflowButton.pivotX = overflowButton.width.toFloat()
        overflowButton.pivotY = overflowButton.height.toFloat()
        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height / 2f

        // The background is measured last so it covers the full final height as a tap target.
        measureChildWithSpecs(backgroundView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(widthSize, measuredHeight)
    }

    /**
     * Lays out top-down from the top padding for the header, media, title and excerpt. The bottom
     * row is anchored to the bottom padding, and the dismiss button goes at collapseDistance.
     * Finally it computes the collapse translations and scales from the resulting child positions.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftPos = paddingLeft
        var topPos = paddingTop
        val rightPos = right - left - paddingRight
        val bottomPos = bottom - top - paddingBottom
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val startPos = if (isRtl) rightPos else leftPos
        layoutAtTop(backgroundView, topPos, leftPos, rightPos, Gravity.CENTER_HORIZONTAL)
        val imageMarginLayoutParams = imageOrVideoView.layoutParams as MarginLayoutParams

        if (sponsoredSlugOnTop) {
            val promotedHeight = layoutAtTop(promotedTextView, topPos, leftPos, rightPos, Gravity.START)
            // With the slug on top, ad choices share its line, starting after the promoted text
            // and pushed to the end.
            layoutAtTop(adChoicesContainer, topPos, leftPos + promotedTextView.measuredWidth, rightPos, Gravity.END)
            topPos += promotedHeight
        } else {
            // Otherwise ad choices sit at the end of the media's top edge, overlapping the media.
            layoutAtTop(adChoicesContainer, topPos + imageMarginLayoutParams.topMargin, leftPos, rightPos, Gravity.END)
        }

        topPos += layoutAtTop(imageOrVideoView, topPos, leftPos, rightPos, Gravity.CENTER_HORIZONTAL)

        // Play sits at the media's bottom-start corner and mute right after it.
        layoutAtBottom(playButton, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.START)
        layoutAtBottom(muteButton, imageOrVideoView.bottom, playButton.right, imageOrVideoView.right, Gravity.START)

        topPos += layoutAtTop(titleView, topPos, leftPos, rightPos, Gravity.START)
        layoutAtTop(excerptView, topPos, leftPos, rightPos, Gravity.START)

        if (sponsoredSlugOnTop) {
            val maxHeight = maxOf(
                    outerHeight(publisherLogoContainer),
                    outerHeight(advertiserView),
                    outerHeight(ctaView),
                    outerHeight(overflowButton))
            // The row is bottom-aligned: its top is the bottom edge minus the tallest row item,
            // and each item is centered vertically in that band.
            val rowTop = bottomPos - maxHeight

            // Advertiser text starts after the publisher logo's outer width.
            val textStart = startPos + layoutStart(publisherLogoContainer, startPos, rowTop, bottomPos, Gravity.CENTER_VERTICAL, isRtl)
            layoutStart(advertiserView, textStart, rowTop, bottomPos, Gravity.CENTER_VERTICAL, isRtl)

            val firstAnchorPos = if (isRtl) leftPos else rightPos
            layoutEnd(overflowButton, firstAnchorPos, rowTop, bottomPos, Gravity.CENTER_VERTICAL, isRtl)

            // The CTA sits just before the overflow button, in the direction set by RTL. Space for
            // the button is reserved according to the setting, not the button's current
            // visibility.
            val secondAnchorPos = if (showOverflowButton) {
                if (isRtl) firstAnchorPos + overflowButton.width else firstAnchorPos - overflowButton.width
            } else {
                firstAnchorPos
            }
            layoutEnd(ctaView, secondAnchorPos, rowTop, bottomPos, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            val maxHeight = maxOf(
                    outerHeight(publisherLogoContainer),
                    outerHeight(advertiserView) + outerHeight(promotedTextView),
                    outerHeight(ctaView),
                    outerHeight(overflowButton))

            val rowTop = bottomPos - maxHeight

            val textStart = startPos + layoutStart(publisherLogoContainer, startPos, rowTop, bottomPos, Gravity.CENTER_VERTICAL, isRtl)

            // Centers the stacked advertiser and promoted text in the row. For example, a 60px row
            // with 20px and 16px text leaves 12px above and below.
            val verticalSpace = (maxHeight - outerHeight(advertiserView) - outerHeight(promotedTextView)) / 2

            layoutStart(advertiserView, textStart, rowTop + verticalSpace, bottomPos, Gravity.TOP, isRtl)
            layoutStart(promotedTextView, textStart, rowTop, bottomPos - verticalSpace, Gravity.BOTTOM, isRtl)

            val firstAnchorPos = if (isRtl) leftPos else rightPos
            layoutEnd(overflowButton, firstAnchorPos, rowTop, bottomPos, Gravity.CENTER_VERTICAL, isRtl)

            val secondAnchorPos = if (showOverflowButton) {
                if (isRtl) firstAnchorPos + overflowButton.width else firstAnchorPos - overflowButton.width
            } else {
                firstAnchorPos
            }
            layoutEnd(ctaView, secondAnchorPos, rowTop, bottomPos, Gravity.CENTER_VERTICAL, isRtl)
        }

        // In the collapsed floater, the dismiss button goes at the right edge on the
        // collapseDistance line, vertically centered with the promoted text.
        topPos = collapseDistance
        val minDismissHeight = Math.max(promotedTextView.height, dismissButton.height)
        val dismissTop = topPos + (minDismissHeight - dismissButton.height) / 2
        layoutAtTop(dismissButton, dismissTop, leftPos, rightPos, Gravity.RIGHT)

        // How far the media's top must move down to reach the collapseDistance line at offset 1.
        translationDistance = topPos - dfpWrapper.top.toFloat()
        ctaBottomDistance = (bottom - top - ctaView.bottom).toFloat()
        // Width left beside the half-size media, less spacing; a wider CTA is shrunk to fit. For
        // example, a 1080px view with 1000px media leaves 580px minus spacing.
        val maxCtaWidth = right - left - 0.5f * dfpWrapper.width - spacing
        ctaScale = if (maxCtaWidth < ctaView.width) maxCtaWidth / ctaView.width else 1f
        val maxOverflowWidth = right - left - 0.5f * dfpWrapper.width - spacing
        iconBottomDistance = (bottom - top - overflowButton.bottom).toFloat()
        overflowScale = if (maxOverflowWidth < overflowButton.width) maxCtaWidth / overflowButton.width else 1f
        // Moves the promoted text's end to one spacing before the dismiss button, vertically
        // centered in the collapsed row.
        promotedTranslationX = (dismissButton.left - spacing - promotedTextView.right).toFloat()
        promotedTranslationY = (topPos + (minDismissHeight - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        val maxPromotedWidth = dismissButton.left - spacing - 0.5f * dfpWrapper.width - spacing
        promotedScale = if (maxPromotedWidth < promotedTextView.width) maxPromotedWidth / promotedTextView.width else 1f
        // The media scales around its top, so at offset 1 its bottom edge moves by
        // translationDistance minus half its height; play and mute follow that edge.
        imageTranslationScale = translationDistance - (0.5f * dfpWrapper.height)
    }

    companion object {
        /**
         * Preferred constructor. It sets match-parent width with wrap-content height, and turns
         * off session-driven video play and pause by default.
         */
        fun create(
                context: Context,
                layoutResId: Int = R.layout.constructed_native_ad_item,
                sponsoredSlugOnTop: Boolean = false,
                shouldHandleVideoPlayAndPause: Boolean = false,
                maxHeight: Int? = null,
        ): NativeAdItemView {
            val view = NativeAdItemView(context, layoutResId, sponsoredSlugOnTop, maxHeight).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                shouldHandleVideo = shouldHandleVideoPlayAndPause
            }

            return view
        }
    }

    /**
     * An unknown ratio of 0 defaults to 1.77 for video or 1.91 otherwise. The result is then
     * raised to minAspectRatio: an image at 0.75 with a floor of 1 is measured square.
     */
    private val imageOrVideoAspectRatio: Float
        get() {
            val minAspectRatio = this.minAspectRatio
            val videoAspectRatio = if (imageAspectRatio == 0f) {
                if (hasVideo) 1.77f else 1.91f
            } else {
                imageAspectRatio
            }
            return max(minAspectRatio, videoAspectRatio)
        }

    /**
     * The media box is the SDK media wrapper when bind showed it, otherwise the image view, even
     * when the image view is hidden.
     */
    private val imageOrVideoView: View get() = if (dfpWrapper.visibility == View.VISIBLE) dfpWrapper else mediaImageView
}
