/*
 * Renders a FeedItem as a cover card. The card shows a title, an excerpt, an image or inline
 * autoplay video, a video icon with duration, a paywall indicator and a small attribution. bind()
 * fills content and sets each child's visibility, so it must run before measuring:
 * imageOrVideoView and the layout setter both read those visibilities. onMeasure picks FULL_BLEED
 * or IMAGE_TOP from the measured width. Assigning that choice to layout restyles children and
 * rewrites their margin params before they are measured. onLayout then places children from the
 * same layout value, either stacked under the media or overlaid at the card's bottom.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.ads2.VideoSourceResolver
import viewutil.ViewUtils
import app.util.AgentInfoHolder
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginLayout
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.ActionDispatcher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.ClickEvent
import flipboard.gui.section.CommentOptions
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section

class PostCoverItemView(context: Context) : MarginLayout(context), ItemView {

    /**
     * IMAGE_TOP stacks the inset media above the paywall, title and excerpt. FULL_BLEED lets the
     * media fill the card, with the title, duration and paywall laid over its bottom edge.
     */
    enum class CoverLayout {
        IMAGE_TOP, FULL_BLEED
    }

    private val excerptView: FLStaticTextView by bindView(R.id.item_post_cover_excerpt)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_cover_image)

    private val videoView: FLFlippableVideoView by bindView(R.id.item_post_cover_video)
    private val videoIconView: ImageView by bindView(R.id.item_post_cover_video_indicator)
    private val playbackDurationTextView: TextView by bindView(R.id.item_post_cover_playback_duration)
    private val paywallIndicatorView: PaywallIndicatorView by bindView(R.id.item_post_cover_paywall_indicator)
    private val smallAttributionView: AttributionSmall by bindView(R.id.item_post_cover_attribution_small)
    private val titleView: TextView by bindView(R.id.item_post_cover_title)

    /**
     * Runs on every onMeasure assignment, even when the value is unchanged, so colours, typeface,
     * text size and margins are reapplied each pass. Editing the margin params in place works only
     * because the setter runs before the children are measured.
     */
    private var layout: CoverLayout = CoverLayout.IMAGE_TOP
        set(layout) {
            field = layout
            val isFullBleed = (layout == CoverLayout.FULL_BLEED)
            // Inverted attribution styling is applied only when bind left the attribution visible.
            if (smallAttributionView.visibility != View.GONE)
                smallAttributionView.setInverted(isFullBleed)
            val imageMarginParams = imageOrVideoView.layoutParams as MarginLayoutParams
            val videoIconMarginParams = playbackDurationTextView.layoutParams as MarginLayoutParams
            val paywallLayoutParams = paywallIndicatorView.layoutParams as MarginLayoutParams
            if (isFullBleed) {
                // With no visible media, a solid brand colour fills the card. Otherwise darkening
                // foregrounds go on both media views, under the white title used in this mode.
                if (imageOrVideoView.visibility == View.GONE) {
                    setBackgroundColor(AndroidUtils.getColor(context, R.color.brand_red_dark))
                } else {
                    background = null
                    imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                    videoView.setForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening_medium, null))
                }
                // Media is laid edge to edge, and the duration keeps only an end margin.
                imageMarginParams.setMargins(0, 0, 0, 0)
                videoIconMarginParams.setMargins(0, 0, margin, 0)
                paywallLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                background = null
                // IMAGE_TOP insets the media by margin on left, top and right but not the bottom,
                // and the background is always cleared here.
                imageMarginParams.setMargins(margin, margin, margin, 0)
                videoIconMarginParams.setMargins(0, 0, margin, margin)
                paywallLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            paywallIndicatorView.setOverlay(isFullBleed)
            paywallIndicatorView.useSmallVariant = !isFullBleed
            titleView.setTextColor(if (isFullBleed) AndroidUtils.getColor(context, R.color.white) else AndroidUtils.resolveThemeColor(context, R.attr.textPrimary))
            val app = FlipboardApp.getInstance()
            titleView.typeface = if (isFullBleed) app.boldSerifTypeface else app.boldTypeface
            val titleSize = resources.getDimensionPixelSize(if (isFullBleed) R.dimen.section_post_title_small_phone else R.dimen.section_post_cover_title_narrow)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize.toFloat())
            // In IMAGE_TOP, onMeasure overrides this again: the excerpt is hidden when media is
            // visible and shown when it isn't.
            excerptView.visibility = if (isFullBleed) View.GONE else View.VISIBLE
        }

    /**
     * Spacing used by the layout setter for the media insets and the duration's margins.
     */
    private val margin: Int by bindDimen(R.dimen.item_space)

    private lateinit var item: FeedItem
    private var section: Section? = null
    private var homeCarouselCover: Boolean = false
    private var showAllCroppableImages: Boolean = false
    /**
     * Returns the video view only while it is visible. Otherwise it returns the image view even
     * when that is GONE, so visibility checks on it reflect the image.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView
    /**
     * The getter ANDs the stored flag with VideoSourceResolver.isTrackingAllowed(), so setting
     * true can still read as false; bind reads it at each call.
     */
    var allowAutoPlay: Boolean = false
        get() = field && VideoSourceResolver.isTrackingAllowed()

    init {
        inflate(context, R.layout.item_post_cover_phone, this)
    }

    /**
     * Needs both the media view and the icon measured first. Example: media 200x100 and icon
     * 90x90, where 90 > 100 * 0.8 = 80, so the icon is hidden. It never re-shows the icon; only
     * the next bind sets it VISIBLE again.
     */
    private fun updateVideoIconSize() {
        // Hide the video icon if it is too big relative to the image.
        if (videoIconView.visibility == View.GONE)
            return
        val imageOrVideoViewWidth = imageOrVideoView.measuredWidth
        val imageOrVideoViewHeight = imageOrVideoView.measuredHeight
        val videoIconWidth = videoIconView.measuredWidth
        val videoIconHeight = videoIconView.measuredHeight
        if (videoIconWidth > imageOrVideoViewWidth * 0.8f
                || videoIconHeight > imageOrVideoViewHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): PostCoverItemView {
        return this
    }

    /**
     * A null section or item returns at once and leaves the previous content bound. The stored
     * section prefers categorySection, while the attribution and its click action use the section
     * argument.
     */
    override fun bind(categorySection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        this.section = categorySection ?: section
        this.item = item

        smallAttributionView.bind(section, item)
        val attributionVisible = smallAttributionView.hasVisibleContent()
        smallAttributionView.visibility = if (attributionVisible)
            View.VISIBLE else
            View.GONE
        // Tapping the attribution dispatches a comment action, built from this view's activity and
        // the item.
        smallAttributionView.setOnClickListener {
            ActionDispatcher.dispatchCommentWithSocial(ClickEvent(ViewUtils.findActivity(this), section, "layout_button"), CommentOptions.ItemCommentOptions(item))
        }

        var hasTitle = false
        val title = item.strippedTitle
        // A null or blank stripped title hides the title view.
        if (!(title == null || title.isBlank())) {
            titleView.text = title
            hasTitle = true
            // Storyboard sections use the black typeface for the title
            if (item.isStoryboardSection) {
                titleView.typeface = FlipboardApp.getInstance().blackTypeface
            }
        }
        titleView.visibility = if (hasTitle) View.VISIBLE else View.GONE

        var hasExcerpt = false
        val excerpt = item.strippedExcerptText
        if (!(excerpt == null || excerpt.isBlank())) {
            excerptView.setTextInternal(excerpt, item.language)
            hasExcerpt = true
        }
        excerptView.visibility = if (hasExcerpt) View.VISIBLE else View.GONE

        // The video path is taken only when an inline H264 item exists and allowAutoPlay reads
        // true. The clip URL is preferred over the H264 URL.
        val inlineH264VideoItem = item.inlineH264VideoItem
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            val videoClipUrl = inlineH264VideoItem.videoClipURL
            videoView.setVideoUrl(videoClipUrl ?: inlineH264VideoItem.h264URL)
            // Dimensions come from the video when both are non-zero, else from the item's image
            // original size. If neither is present, no dimensions are set.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoDimensions(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                val imageForVideo = item.availableImage
                if (imageForVideo != null) {
                    videoView.setVideoDimensions(imageForVideo.original_width, imageForVideo.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            val availableImage = item.availableImage
            if (availableImage != null) {
                imageView.visibility = View.VISIBLE
                // When showAllCroppableImages is set, up to 4 croppable images are requested. If
                // that list is empty, setImages is skipped while the image view stays visible.
                val images = if (showAllCroppableImages) {
                    item.getCroppableImages(4)
                } else {
                    listOf(availableImage)
                }
                if (images.isNotEmpty()) {
                    imageView.setImages(images, clickListener, longClickListener)
                }
            } else {
                imageView.visibility = View.GONE
            }
        }

        // The icon is shown for an inline H264 or YouTube item, or for the item itself when it is
        // a video.
        val videoItem = item.inlineH264OrYoutubeVideoItem ?: if (item.isVideo) item else null
        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            // Only a positive duration is formatted; for example 75 seconds becomes "01:15". Zero
            // or a negative value passes null to setTextOrHide.
            val durationSeconds = videoItem.duration.toLong().takeIf { it > 0 }
            val durationStr = if (durationSeconds == null) {
                null
            } else {
                DateUtils.formatElapsedTime(durationSeconds)
            }
            AndroidUtils.setTextOrHide(playbackDurationTextView, durationStr)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // The paywall indicator appears only when neither the item nor its parent group carries a
        // flintAd and the item is paywalled.
        val hasPaywall = item.flintAd == null && (item.parentGroup?.flintAd == null) && item.paywall
        paywallIndicatorView.visibility = if (hasPaywall) View.VISIBLE else View.GONE
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    fun setHomeCarouselCover(homeCarouselCover: Boolean) {
        this.homeCarouselCover = homeCarouselCover
    }

    /**
     * The media is placed at paddingTop, and the icon is centred within the media's bounds. The
     * attribution is placed at the bottom, and bottom is the height left above it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop

        val width = r - l
        val height = b - t

        var dy = top
        dy += HELPER.layoutAtTop(imageOrVideoView, dy, left, width, Gravity.LEFT)

        // Align the video icon with the image
        HELPER.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

        val bottom = height - HELPER.layoutAtBottom(smallAttributionView, height, left, width, Gravity.LEFT)

        when(layout) {
            PostCoverItemView.CoverLayout.FULL_BLEED -> {
                HELPER.layoutAtBottom(titleView, bottom, left, width, Gravity.LEFT)
                HELPER.layoutAtBottom(playbackDurationTextView, bottom, left, width, Gravity.RIGHT)

                // Align paywall indicator above the title
                val titleTop = titleView.top
                val assumeTitleTopMargin = titleView.layoutParams as? ViewGroup.MarginLayoutParams
                val titleTopMargin = assumeTitleTopMargin?.topMargin
                val topMargin = titleTopMargin ?: 0
                val paywallBottom = titleTop - topMargin
                HELPER.layoutAtBottom(paywallIndicatorView, paywallBottom, left, width, Gravity.LEFT)
            }
            PostCoverItemView.CoverLayout.IMAGE_TOP -> {
                // Align the duration with the bottom of the image
                HELPER.layoutAtBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)

                // The paywall, title and excerpt stack downward from the media's bottom, each
                // placed below the previous one.
                dy += HELPER.layoutAtTop(paywallIndicatorView, dy, left, width, Gravity.CENTER)
                HELPER.layoutAtTop(titleView, dy, left, width, Gravity.LEFT)
                HELPER.layoutAtTop(excerptView, titleView.bottom, left, width, Gravity.LEFT)
            }
        }
    }

    /**
     * The card takes the spec sizes as given, whatever the spec mode. Example: on a 1080-wide
     * screen, a width of 600 > 540 gives FULL_BLEED and 500 gives IMAGE_TOP.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
        val screenWidth = AgentInfoHolder.getScreenWidth()
        layout = if (View.MeasureSpec.getSize(widthMeasureSpec) > screenWidth / 2) {
            CoverLayout.FULL_BLEED
        } else {
            CoverLayout.IMAGE_TOP
        }

        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        // The attribution's outer height is counted as height already used for the children
        // measured after it.
        var dy = HELPER.outerHeight(smallAttributionView)
        when(layout) {
            PostCoverItemView.CoverLayout.FULL_BLEED -> {
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                // The media is measured with no height used, so it can fill the card. The title's
                // width excludes the duration's outer width because both sit on the same bottom
                // row.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                updateVideoIconSize()
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleView, widthMeasureSpec, HELPER.outerWidth(playbackDurationTextView), heightMeasureSpec, dy)
            }
            PostCoverItemView.CoverLayout.IMAGE_TOP -> {
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, dy)
                dy += HELPER.outerHeight(paywallIndicatorView)
                // The title, capped at 2 lines, is measured before the media so the media gets
                // only the height left after the attribution, paywall and title.
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, dy)
                    dy += HELPER.outerHeight(titleView)
                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, dy)
                    updateVideoIconSize()
                    measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                    excerptView.visibility = View.GONE
                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, dy)
                    dy += HELPER.outerHeight(titleView)
                    playbackDurationTextView.visibility = View.GONE
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, dy)
                }
            }
        }
    }

    /**
     * These forward taps and long presses on the images to this card's own handlers. They are
     * initialised during construction, after init's inflate but before any bind call can read
     * them.
     */
    private val clickListener = OnClickListener { performClick() }
    private val longClickListener = OnLongClickListener { performLongClick() }

}
