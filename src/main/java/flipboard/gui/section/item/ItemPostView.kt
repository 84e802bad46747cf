/*
 * Renders one feed post as a card: the title, the excerpt, the tags, the attributions and an
 * image, a gallery or an inline video, arranged in one of four ImageLayouts. bind() copies the
 * FeedItem and Section into the child views and decides the starting visibility of each child. The
 * first onMeasure() then picks a layout with chooseLayout(), and the layout setter applies colours
 * and inversion for it. Each measure pass sizes the children for that layout, hiding any that do
 * not fit, and onLayout() places them in matching top-down or bottom-up stacks. bind() must run
 * with a non-null section and item before the view is measured or attached, because both of those
 * steps read the lateinit section and feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.ads2.ActionTracker
import app.ads2.SnackbarHelper
import app.ads2.TextFitUtils
import app.ads2.VideoSourceResolver
import app.util2.AndroidUtils
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginLayout
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.ActionDispatcher
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.CarouselPage
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavigationArgs
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import paging.PagedView
import java.util.Locale

/**
 * Post item view that arranges title, excerpt, attributions and media in one of the [ImageLayout]s.
 */
class ItemPostView(context: Context) : MarginLayout(context), ItemView, PagedView, CarouselPage {
    /**
     * Returns this instance, so callers that go through the ItemView interface get the concrete
     * view.
     */
    override fun getView(): ItemPostView = this
    private val pinnedTagView: PinnedItemTag by ViewBindings.bindView(this, R.id.item_post_pinned_tag)
    private val topicTagView: TopicTagView by ViewBindings.bindView(this, R.id.item_post_topic_tag)

    /**
     * The four arrangements the view can take. The layout property holds the chosen one, and both
     * onMeasure and onLayout branch on it, so a new value needs a branch in each.
     */
    enum class ImageLayout {
        NO_IMAGE, IMAGE_RIGHT, IMAGE_TOP, FULL_BLEED
    }

    companion object LayoutPicker {
        /**
         * Picks the layout that fits the available space and the item's image.
         */
        fun chooseLayout(widthPixels: Int, heightPixels: Int, fullBleedHeight: Int, item: FeedItem?, mustFullBleed: Boolean, canFullBleed: Boolean, isGalleryPost: Boolean): ImageLayout {
            // A null item is answered before the display density is read, so this check never
            // touches the application instance.
            if (item == null) {
                return ImageLayout.NO_IMAGE
            }

            // Converts the pixel inputs to dp for the threshold checks below. toInt truncates, so
            // 359.6 dp becomes 359.
            val density = FlipboardApp.getInstance().resources.displayMetrics.density
            val widthDp = (widthPixels / density).toInt()
            val heightDp = (heightPixels / density).toInt()

            // Gallery posts always get IMAGE_TOP. This check comes before mustFullBleed, so a
            // gallery post ignores forced full bleed, and it comes before the image check, so it
            // applies even with no availableImage.
            if (isGalleryPost) {
                return ImageLayout.IMAGE_TOP
            }

            // Forced full bleed wins over every later check, including the one for an item that
            // has no availableImage.
            if (mustFullBleed) {
                return ImageLayout.FULL_BLEED
            }

            val availableImage = item.availableImage
            if (availableImage == null) {
                return ImageLayout.NO_IMAGE
            }

            // The view must cover at least 21000 square dp. For example, 150 x 140 dp passes, but
            // 150 x 139 dp (20850) falls back to NO_IMAGE.
            if (widthPixels == 0 || heightPixels == 0 || widthDp * heightDp < 21000) {
                return ImageLayout.NO_IMAGE
            }

            val imageWidth = availableImage.original_width
            val imageHeight = availableImage.original_height
            // Zero original dimensions would cause a division by zero in the aspect ratio maths
            // below, so they fall back to NO_IMAGE.
            if (imageWidth == 0 || imageHeight == 0) {
                return ImageLayout.NO_IMAGE
            }

            // onMeasure passes the full view height here, while heightPixels is that height minus
            // the bottom bars.
            val fullBleedDp = (fullBleedHeight / density).toInt()

            // The image is assumed to be scaled to the full view width, keeping its aspect ratio.
            // For example, a 1200x800 image in 720 px gets a scaled height of 480 px.
            val actualImageWidth = widthPixels
            val actualImageHeight = imageHeight.toFloat() / imageWidth * actualImageWidth
            val actualImageHeightDp = actualImageHeight / density

            // Compares the image's original pixel width with the view width in dp divided by 1.3.
            // With widthDp 360 the image must be wider than about 277 px.
            val widthIsBigEnough = imageWidth > widthDp / 1.3
            // Full bleed needs all of these: the caller allows it, the scaled image is taller than
            // 70% of the full height, the image is wide enough, and the image is not a graphic
            // unless the item has an inline H264 video. For example, 480 px scaled at density 2 is
            // 240 dp; against a 500 dp full height that gives 0.48, so the check fails.
            if (canFullBleed && actualImageHeightDp / fullBleedDp > 0.7 && widthIsBigEnough && (!availableImage.isGraphic() || item.inlineH264VideoItem != null)) {
                return ImageLayout.FULL_BLEED
            }

            // The height in dp left below the scaled image. For example, (800 - 480) / 2 gives 160
            // dp.
            val remainingHeight = ((heightPixels - actualImageHeight) / density).toInt()
            var requiredHeight = 0
            // Reserves text space for the title: 40 dp for more than 3 characters and 40 dp more
            // for over 30 characters. A null title reserves nothing.
            run {
                val strippedTitle = item.strippedTitle
                if (strippedTitle != null) {
                    if (strippedTitle.length > 3) {
                        requiredHeight += 40
                    }
                    if (strippedTitle.length > 30) {
                        requiredHeight += 40
                    }
                }
            }
            // IMAGE_TOP is only chosen for landscape images. For example, 160 dp remaining is more
            // than the 80 dp needed by a 40-character title, and a 1200x800 image that is wide
            // enough gives IMAGE_TOP.
            if (remainingHeight > requiredHeight && imageWidth > imageHeight && widthIsBigEnough) {
                return ImageLayout.IMAGE_TOP
            }

            // Falls back to NO_IMAGE when the view is under 180 dp tall, or when heightDp times
            // the aspect ratio, divided by widthDp, is 0.5 or less. For example, with heightDp 200
            // and widthDp 360, a 400x800 image gives 0.28 and yields NO_IMAGE; an 800x400 image
            // gives 1.11 and yields IMAGE_RIGHT.
            return if (heightDp < 180 || heightDp * (imageWidth.toFloat() / imageHeight) / widthDp <= 0.5f) {
                ImageLayout.NO_IMAGE
            } else ImageLayout.IMAGE_RIGHT

        }
    }

    /**
     * Reads the lateinit feedItem, so calling this before a successful bind throws.
     */
    override fun getItem(): FeedItem = feedItem

    /**
     * Setting the layout also sets layoutApplied, which stops onMeasure from choosing a layout
     * again. It restyles the children and calls requestLayout, including when onMeasure itself
     * assigns the value.
     */
    var layout: ImageLayout = ImageLayout.NO_IMAGE
        set(layout) {
            field = layout
            this.layoutApplied = true

            val fullBleed = layout == ImageLayout.FULL_BLEED
            if (fullBleed) {
                // Full bleed puts a darkening foreground on both the image and the video, so white
                // title text stays readable over the media.
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
            }
            excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
            // Only visible bars are inverted. onMeasure sets the visibility of the action bar, the
            // small attribution and the publisher attribution before it assigns the layout, so
            // these checks see the state of the current pass.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(fullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(fullBleed)
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(fullBleed)
            }
            titleView.setTextColor(if (fullBleed) AndroidUtils.getColorById(context, R.color.white) else AndroidUtils.resolveThemeColor(getContext(), R.attr.textPrimary))
            // Only IMAGE_RIGHT wraps the excerpt around the image, and onMeasure sets that corner
            // itself. Every other layout clears it here.
            if (layout !== ImageLayout.IMAGE_RIGHT) {
                excerptView.setCorner(null, 0, 0)
            }
            // imageOrVideoView resolves to the video if it is visible and to the image otherwise.
            // This line therefore shows or hides whichever media bind() activated.
            imageOrVideoView.visibility = if (layout === ImageLayout.NO_IMAGE) View.GONE else View.VISIBLE
            paywallIndicatorView.setOverlay(layout === ImageLayout.FULL_BLEED)
            requestLayout()
        }

    /**
     * The getter also requires VideoSourceResolver.isTrackingAllowed(), so reading it can return
     * false even after it was set to true. Set it before bind(), which decides between video and
     * image from it.
     */
    var allowAutoPlay = false
        get() = field && VideoSourceResolver.isTrackingAllowed()
    /**
     * Read only in bind(), so changing it afterwards has no effect until the next bind.
     */
    var canShowTopicTag = true
    private val paywallIndicatorView: PaywallIndicatorView by ViewBindings.bindView(this, R.id.item_post_paywall_indicator)
    private val playbackDurationTextView: TextView by ViewBindings.bindView(this, R.id.item_post_playback_duration)
    private val titleView: FLStaticTextView by ViewBindings.bindView(this, R.id.item_post_title)
    private val excerptView: FLStaticTextView by ViewBindings.bindView(this, R.id.item_post_excerpt)
    private val publisherAttributionView: AttributionPublisher by ViewBindings.bindView(this, R.id.item_post_publisher)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, R.id.item_post_image)
    private val imageAttributionView: TextView by ViewBindings.bindView(this, R.id.item_post_image_attribution)
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, R.id.item_post_video)
    private val videoIconView: ImageView by ViewBindings.bindView(this, R.id.item_post_video_indicator)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, R.id.item_post_item_action_bar)
    private val smallAttributionView: AttributionSmall by ViewBindings.bindView(this, R.id.item_post_attribution_small)
    /**
     * Read as a dimension and truncated to Int by itemSpace. It is the margin applied to tags, the
     * paywall indicator, the duration label and the media.
     */
    private val itemSpaceDimen: Number by ViewBindings.bindDimen(this, R.dimen.item_space)
    /**
     * When non-zero, IMAGE_RIGHT uses this as the image width instead of computing one. Each
     * IMAGE_RIGHT pass that shows the image stores the measured width back, so later passes reuse
     * it.
     */
    var commonImageWidth = 0

    /**
     * Forces the full bleed layout when the layout is chosen.
     */
    var mustFullBleed: Boolean = false
    /**
     * Only permits full bleed; chooseLayout still applies its size and image tests before picking
     * it.
     */
    var canFullBleed: Boolean = false
    private var isGalleryPost: Boolean = false
    /**
     * Extra top space set by setTopOffset and reset to 0 by bind(). It is added to the top of the
     * measure budget and of the top-anchored stacks.
     */
    private var pageOffset: Int = 0
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) {
            videoView
        } else {
            imageView
        }

    private val itemSpace: Int
        get() = itemSpaceDimen.toInt()

    /**
     * Both are set only by bind(). onMeasure, onAttachedToWindow and getItem read them, so the
     * view must be bound first.
     */
    private lateinit var section: Section
    private lateinit var feedItem: FeedItem
    /**
     * Derived from the item language in bind(). IMAGE_RIGHT uses it to put the media on the left
     * edge for right-to-left text.
     */
    private var layoutDirection: Int = 0
    /**
     * Goes false to true once, when the layout setter runs. There is no reset, so a recycled view
     * keeps its first layout.
     */
    private var layoutApplied = false

    init {
        // Inflating here fills this view with the children that the bindView delegates look up by
        // id.
        View.inflate(context, R.layout.item_post_phone, this)
    }

    /**
     * A gallery post shows up to 4 croppable images; any other post shows only its availableImage.
     * With an empty list the image view keeps whatever it had before.
     */
    private fun bindImages() {
        val images = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else {
            listOfNotNull(feedItem.availableImage)
        }
        if (!images.isEmpty()) {
            imageView.setImages(images, null, null)
        }
    }

    /**
     * Must run after both the media and the icon are measured, because it compares their measured
     * sizes. For example, media 100x80 with an icon 90 px wide: 90 exceeds 80, so the icon is
     * hidden until the next bind shows it again.
     */
    private fun hideVideoIconIfLarge() {
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val videoViewWidth = imageOrVideoView.measuredWidth
        val videoViewHeight = imageOrVideoView.measuredHeight
        val videoIconWidth = videoIconView.measuredWidth
        val videoIconHeight = videoIconView.measuredHeight
        val maximumIconHeightRatio = 0.8f
        if (videoIconWidth > videoViewWidth * maximumIconHeightRatio || videoIconHeight > videoViewHeight * maximumIconHeightRatio) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Starts from a size bucket chosen from the view's dp size, then steps down a bucket whenever
     * TextFitUtils.fitsText says the title does not fit in the given height. For example, at
     * 360x400 dp it tries normal, then small, then settles on tiny without checking whether tiny
     * fits.
     */
    private fun applyTitleTextSize(widthDp: Float, heightDp: Float, width: Int, textLength: Int, height: Int) {
        var textSizeId = if (widthDp < 230 || heightDp < 130) {
            R.dimen.section_post_title_tiny
        } else if (heightDp < 370) {
            R.dimen.section_post_title_small_phone
        } else {
            R.dimen.section_post_title_normal_phone
        }
        var textSize = ActionTracker.findActivity(this).resources.getDimensionPixelSize(textSizeId)
        val titleLayoutParams = titleView.layoutParams as MarginLayoutParams
        // The fit check uses the title's own width, so the title's horizontal margins are removed
        // from the view width.
        val widthWithoutMargins = width - titleLayoutParams.leftMargin - titleLayoutParams.rightMargin
        val minimumLines = 1.8
        // step the title size down until the text fits or the smallest size is reached
        while (textSizeId != R.dimen.section_post_title_tiny) {
            if (TextFitUtils.fitsText(minimumLines, widthWithoutMargins, height, textLength, titleView.maxLines, textSize, titleView.leading)) {
                break
            }
            if (textSizeId == R.dimen.section_post_title_normal_phone) {
                textSizeId = R.dimen.section_post_title_small_phone
            } else if (textSizeId == R.dimen.section_post_title_small_phone) {
                textSizeId = R.dimen.section_post_title_tiny
            }
            textSize = ActionTracker.findActivity(this).resources.getDimensionPixelSize(textSizeId)
        }
        // Applies the final bucket in raw pixels so no further scaling by density happens.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ActionTracker.findActivity(this).resources.getDimensionPixelSize(textSizeId))
    }

    /**
     * Opens the comment flow for this item, with "layout_button" as the navigation origin. It is
     * wired to clicks on the small attribution in bind().
     */
    private fun onLayoutButtonClicked(section: Section, item: FeedItem) {
        ActionDispatcher.dispatchCommentWithSocial(
                SectionNavigationArgs(
                        ActionTracker.findActivity(this),
                        section,
                        "layout_button"),
                CommentOptions.ItemCommentOptions(item))
    }

    /**
     * Only stores the offset. It takes effect on the next measure and layout, since both read
     * pageOffset.
     */
    override fun setTopOffset(offset: Int): Boolean {
        this.pageOffset = offset
        return true
    }

    /**
     * Activation shows the paywall hint if needed. The return value simply echoes the argument.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            paywallIndicatorView.showHintIfNeeded()
        }
        return active
    }

    /**
     * If either the section or the item is null, bind returns without changing anything, so the
     * previous binding and visibility stay in place.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        this.section = section
        this.feedItem = item
        this.pageOffset = 0

        smallAttributionView.bind(section, item)
        // The listener captures this call's section and item, so a rebind replaces it with one for
        // the new item.
        smallAttributionView.setOnClickListener { onLayoutButtonClicked(section, item) }

        itemActionBar.bind(section, item, this)
        publisherAttributionView.bind(section, item)

        // All text children take their layout direction from the item language, so right-to-left
        // content aligns consistently.
        layoutDirection = SnackbarHelper.layoutDirectionOf(item.language)
        imageAttributionView.layoutDirection = layoutDirection
        pinnedTagView.layoutDirection = layoutDirection
        topicTagView.layoutDirection = layoutDirection
        titleView.layoutDirection = layoutDirection
        publisherAttributionView.layoutDirection = layoutDirection
        excerptView.layoutDirection = layoutDirection

        val title = item.strippedTitle
        if (!title.isNullOrBlank()) {
            titleView.setTextInternal(title, item.language)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }


        // Sections and videos show the raw description; every other item shows the stripped
        // excerpt. A null or blank text hides the excerpt.
        val showDescription = !item.isSection && !item.isVideo

        val strippedExcerptText: String? =
                if (showDescription)
                    item.strippedExcerptText
                else
                    item.description
        if (!strippedExcerptText.isNullOrBlank()) {
            excerptView.setTextInternal(strippedExcerptText, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }
        // The topic tag is bound only when the topic link has a non-blank title; otherwise, or
        // when topic tags are disabled, it is hidden.
        if (canShowTopicTag) {
            val topicSectionLink = item.topicSectionLink
            val title = topicSectionLink?.title
            if (!title.isNullOrBlank()) {
                topicSectionLink?.let { topicTagView.bindTopic(section, item, it) }
                topicTagView.visibility = View.VISIBLE
            } else {
                topicTagView.visibility = View.GONE
            }
            topicTagView.isSelected = true
        } else {
            topicTagView.visibility = View.GONE
        }
        // This is the starting pinned state; onAttachedToWindow keeps it updated from the section
        // afterwards.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE

        // The paywall indicator appears only for paywalled items when neither the item nor its
        // parent group carries a flintAd.
        val shouldShowPaywall = (item.flintAd == null && item.parentGroup?.flintAd == null)
                && item.paywall
        paywallIndicatorView.visibility = if (shouldShowPaywall) View.VISIBLE else View.GONE

        // either we have a videoItem or an imageItem
        val data = item.inlineH264VideoItem
        // The video path needs both an inline H264 item and allowAutoPlay, which includes the
        // tracking check. Otherwise the post falls back to the image.
        if (data != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE

            // Prefers the clip URL and falls back to the full H264 URL.
            var videoClipURL = data.videoClipURL
            if (videoClipURL == null) videoClipURL = data.h264URL
            videoView.setVideoUrl(videoClipURL)
            // Video dimensions come from the video data when both are non-zero, otherwise from the
            // available image's original size. With neither, no dimensions are set.
            if (data.width != 0 && data.height != 0) {
                videoView.setVideoDimensions(data.width, data.height)
            } else {
                item.availableImage?.let { videoView.setVideoDimensions(it.original_width, it.original_height) }
            }
            videoView.setAutoPlay(allowAutoPlay)

        } else {
            videoView.visibility = View.GONE
            // The image attribution is uppercased in the default locale; setTextOrHide is given
            // null when there is no attribution.
            if (item.availableImage != null) {
                imageView.visibility = View.VISIBLE
                AndroidUtils.setTextOrHide(imageAttributionView,
                        item.imageAttribution?.uppercase(Locale.getDefault()))
                bindImages()
            } else {
                imageView.visibility = View.GONE
                imageAttributionView.visibility = View.GONE
            }
        }

        // The duration comes from the inline H264 or YouTube item, or from the item itself when it
        // is a video. Any of these also shows the video icon, even in the image path.
        val inlineVideoItem = item.inlineH264OrYoutubeVideoItem
        var videoItemForDuration: FeedItem? = if (inlineVideoItem != null) {
            inlineVideoItem
        } else if (item.isVideo) {
            item
        } else null
        if (videoItemForDuration != null) {

            videoIconView.visibility = View.VISIBLE

            var duration: Number? = videoItemForDuration.duration
            // A zero or negative duration is treated as missing, which hides the label. For
            // example, 75 seconds is formatted as one minute fifteen.
            if (duration != null && duration.toLong() <= 0) {
                duration = null
            }
            val formattedDuration = if (duration != null) DateUtils.formatElapsedTime(duration.toLong()) else null
            AndroidUtils.setTextOrHide(playbackDurationTextView, formattedDuration)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }
    }

    /**
     * Only full bleed counts as full width, matching the edge-to-edge media placed in onLayout.
     */
    override fun isFullWidth(): Boolean = layout === ImageLayout.FULL_BLEED

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Every value emitted for this item id updates the pinned tag. The value is cast to
        // Boolean, so the section must emit Booleans.
        section.observeItemBinding(this, feedItem.id).subscribe { pinned ->
            pinnedTagView.visibility = if (pinned as Boolean) View.VISIBLE else View.GONE
        }
    }

    /**
     * Lays out the bottom bars first; heightLeft is the height minus what they consume, and the
     * full-bleed and right-image branches stack within it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val offset = pageOffset
        val width = r - l
        val height = b - t
        var wrHelper = MarginLayout.HELPER

        var heightLeft = height - wrHelper.layoutAtBottom(smallAttributionView, height, 0, width, Gravity.CENTER) -
                wrHelper.layoutAtBottom(itemActionBar, height, 0, width, Gravity.CENTER)

        var consumedHeight: Int
        when (layout) {
            ItemPostView.ImageLayout.IMAGE_TOP -> {
                // In IMAGE_TOP the media sits at the page offset, with the icon centred on it. The
                // topic tag, the pinned tag above it, and the duration are anchored to the media's
                // bottom edge, overlaying it.
                consumedHeight = offset + wrHelper.layoutAtTop(imageOrVideoView, offset, 0, width, Gravity.CENTER)
                wrHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                val topicTagHeight = wrHelper.layoutAtBottom(topicTagView, consumedHeight, 0, width, Gravity.START)
                wrHelper.layoutAtBottom(pinnedTagView, consumedHeight - topicTagHeight, 0, width, Gravity.START)
                wrHelper.layoutAtBottom(playbackDurationTextView, consumedHeight, 0, width, Gravity.END)

                // Below the media, each child is stacked downward from consumedHeight, in this
                // order. onMeasure only budgets for some of them, so the title and excerpt are
                // clipped by the height it allowed.
                consumedHeight += wrHelper.layoutAtTop(imageAttributionView, consumedHeight, 0, width, Gravity.END)
                consumedHeight += wrHelper.layoutAtTop(paywallIndicatorView, consumedHeight, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(titleView, consumedHeight, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(publisherAttributionView, consumedHeight, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(excerptView, consumedHeight, 0, width, Gravity.START)

            }

            ItemPostView.ImageLayout.IMAGE_RIGHT -> {
                // IMAGE_RIGHT stacks the tags, the paywall and the title across the full width
                // before placing the media beside the text below.
                consumedHeight = offset + wrHelper.layoutAtTop(pinnedTagView, offset, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(topicTagView, consumedHeight, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(paywallIndicatorView, consumedHeight, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(titleView, consumedHeight, 0, width, Gravity.START)

                // Right-to-left posts put the media on the left edge. The media starts below the
                // title and is bounded by heightLeft.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    wrHelper.layoutLeftEdge(imageOrVideoView, 0, consumedHeight, heightLeft, Gravity.TOP)
                } else {
                    wrHelper.layoutRightEdge(imageOrVideoView, width, consumedHeight, heightLeft, Gravity.TOP)
                }
                wrHelper.layoutAtBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                wrHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The attribution goes under the media, using its outer height. The publisher and
                // excerpt start level with the media's top, beside it, and the excerpt wraps via
                // the corner set in onMeasure.
                wrHelper.layoutAtTop(imageAttributionView, consumedHeight + wrHelper.outerHeight(imageOrVideoView), 0, width, Gravity.END)
                consumedHeight += wrHelper.layoutAtTop(publisherAttributionView, consumedHeight, 0, width, Gravity.START)
                wrHelper.layoutAtTop(excerptView, consumedHeight, 0, width, Gravity.START)
            }

            ItemPostView.ImageLayout.FULL_BLEED -> {
                // In FULL_BLEED the media covers the whole view and the text is stacked upward
                // from above the bottom bars.
                consumedHeight = heightLeft
                wrHelper.layoutAtTop(paywallIndicatorView, offset, 0, width, Gravity.START)
                wrHelper.layoutCentered(imageOrVideoView, 0, 0, width, height)
                wrHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                wrHelper.layoutAtBottom(publisherAttributionView, heightLeft, 0, width, Gravity.START)
                // The publisher and the duration share one row, so the taller of the two is
                // removed from heightLeft.
                val bottomPart = Math.max(wrHelper.outerHeight(publisherAttributionView), wrHelper.outerHeight(playbackDurationTextView))
                wrHelper.layoutAtBottom(playbackDurationTextView, heightLeft, 0, width, Gravity.END)
                heightLeft -= bottomPart

                // The title, then the topic tag, then the pinned tag are stacked upward. The image
                // attribution goes at the very bottom edge over the media.
                heightLeft -= wrHelper.layoutAtBottom(titleView, heightLeft, 0, width, Gravity.START)
                heightLeft -= wrHelper.layoutAtBottom(topicTagView, heightLeft, 0, width, Gravity.START)
                wrHelper.layoutAtBottom(pinnedTagView, heightLeft, 0, width, Gravity.START)
                wrHelper.layoutAtBottom(imageAttributionView, height, 0, width, Gravity.END)

            }

            ItemPostView.ImageLayout.NO_IMAGE -> {
                // NO_IMAGE is a plain top-down stack from the page offset; its order here differs
                // from the measure order, which only affects sizing.
                consumedHeight = offset + wrHelper.layoutAtTop(pinnedTagView, offset, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(topicTagView, consumedHeight, 0, width, Gravity.START)

                consumedHeight += wrHelper.layoutAtTop(paywallIndicatorView, consumedHeight, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(titleView, consumedHeight, 0, width, Gravity.START)
                consumedHeight += wrHelper.layoutAtTop(publisherAttributionView, consumedHeight, 0, width, Gravity.START)
                wrHelper.layoutAtTop(excerptView, consumedHeight, 0, width, Gravity.START)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size is taken from the specs whatever their mode, so the parent must supply the card
        // size.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val metrics = ActionTracker.findActivity(this).resources.displayMetrics
        val widthDp = width / metrics.density
        val heightDp = height / metrics.density
        val offset = pageOffset
        // Gallery posts keep this 100 dp in reserve when deciding whether their grid still fits.
        val minHeight = (100 * metrics.density).toInt()
        val titleLength = titleView.text.length
        val actualImageWidth: Int
        val actualImageHeight: Int
        // Without an available image both values are 0; IMAGE_RIGHT divides by them, so it relies
        // on chooseLayout having required an image.
        run {
            val availableImage = feedItem.availableImage
            actualImageWidth = availableImage?.original_width ?: 0
            actualImageHeight = availableImage?.original_height ?: 0
        }

        val imageLayoutParams = imageOrVideoView.layoutParams as MarginLayoutParams
        val pinnedTagViewLayoutParams = pinnedTagView.layoutParams as MarginLayoutParams

        val topicTagViewLayoutParams = topicTagView.layoutParams as MarginLayoutParams

        val paywallIndicatorLayoutParams = paywallIndicatorView.layoutParams as MarginLayoutParams
        val playbackDurationLayoutParams = playbackDurationTextView.layoutParams as MarginLayoutParams

        // The bars are hidden when the view is at most 220 dp wide or at most 180 dp tall, or at
        // most 200 dp tall when the item has action-bar attribution. The small attribution then
        // replaces them if it has content, and the publisher is hidden as well.
        val hideBars = widthDp <= 220 || heightDp <= 180 || feedItem.hasItemActionBarAttribution() && heightDp <= 200
        itemActionBar.visibility = if (hideBars) View.GONE else View.VISIBLE
        smallAttributionView.visibility = if (hideBars && smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE

        publisherAttributionView.visibility = if (hideBars || publisherAttributionView.text.length <= 0) View.GONE else View.VISIBLE
        var currentHeight: Int

        measureView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureView(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        var wrHelper = MarginLayout.HELPER

        // The budget starts with the page offset plus the bottom bars; GONE bars were measured
        // above but still contribute their outer height here.
        currentHeight = offset + (wrHelper.outerHeight(itemActionBar) + wrHelper.outerHeight(smallAttributionView))
        // The layout is chosen only once per view. A gallery downgrades to a single image when
        // less than 200 dp remains after the bars and the 100 dp reserve. For example, at density
        // 2 and 800 px tall with 100 px of bars, 500 px remains, which is at least 400 px, so the
        // gallery stays.
        if (!layoutApplied) {
            if (isGalleryPost) {
                val minimumHeight = (200 * metrics.density).toInt()
                if (height - currentHeight - minHeight < minimumHeight) {
                    setIsGalleryPost(false)
                    bindImages()
                }
            }

            // Passes the height left after the bars as available height and the full height as the
            // full-bleed reference.
            layout = LayoutPicker.chooseLayout(width, height - currentHeight, height, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }

        when (layout) {
            // IMAGE_TOP: the tags and the duration overlay the media, so they are measured but not
            // added to currentHeight.
            ItemPostView.ImageLayout.IMAGE_TOP -> {

                // Pinned tag should be above topic tag

                pinnedTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace,

                        if (topicTagView.visibility == View.VISIBLE)
                            0
                        else
                            itemSpace)
                measureView(pinnedTagView, widthMeasureSpec, heightMeasureSpec)

                topicTagViewLayoutParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE)
                    0
                else
                    itemSpace, itemSpace, itemSpace)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)

                playbackDurationLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)



                measureView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                currentHeight += wrHelper.outerHeight(imageAttributionView)
                // measureChildWithMargins treats currentHeight as space already used, so each
                // child gets only what remains.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += wrHelper.outerHeight(publisherAttributionView)

                paywallIndicatorLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += wrHelper.outerHeight(paywallIndicatorView)
                imageLayoutParams.setMargins(0, 0, 0, 0)

                // The media takes the remaining height at most, at full width; gallery posts keep
                // a further 100 dp free for text.
                var allowedHeight = height - currentHeight
                if (isGalleryPost) {
                    val bottomSpace = (100 * metrics.density).toInt()
                    allowedHeight -= bottomSpace
                }
                imageOrVideoView.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(allowedHeight, View.MeasureSpec.AT_MOST))
                hideVideoIconIfLarge()
                currentHeight += wrHelper.outerHeight(imageOrVideoView)

                applyTitleTextSize(widthDp, heightDp, width, titleLength, height - currentHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                // If the title gets no height, the publisher row is dropped and the title
                // re-measured; if it still gets none, the paywall indicator is dropped too.
                if (titleView.measuredHeight == 0) {
                    currentHeight -= wrHelper.outerHeight(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                    if (titleView.measuredHeight == 0) {
                        currentHeight -= wrHelper.outerHeight(paywallIndicatorView)
                        paywallIndicatorView.visibility = View.GONE
                        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                    }
                }
                currentHeight += wrHelper.outerHeight(titleView)

                // The excerpt is shown only if more than its minimum lines fit in the remaining
                // height.
                if (height - currentHeight > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setCorner(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            ItemPostView.ImageLayout.IMAGE_RIGHT -> {
                // IMAGE_RIGHT: the tags, paywall and title span the full width above the image, so
                // all are added to the budget.
                pinnedTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                currentHeight += wrHelper.outerHeight(pinnedTagView)

                topicTagViewLayoutParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE)
                    0
                else
                    itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                currentHeight += wrHelper.outerHeight(topicTagView)

                paywallIndicatorLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += wrHelper.outerHeight(paywallIndicatorView)

                applyTitleTextSize(widthDp, heightDp, width, titleLength, height - currentHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += wrHelper.outerHeight(titleView)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageLayoutParams.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageLayoutParams.setMargins(0, itemSpace, itemSpace, 0)
                }
                // The image gets half the width at its aspect ratio, clamped to the available
                // height. For example, 720 px with a 16 px margin gives 352 wide; a 1200x800 image
                // is then 234 tall, but with 200 available it becomes 200 tall and 300 wide.
                val availableHeight = height - currentHeight - imageLayoutParams.topMargin - imageLayoutParams.bottomMargin
                var allowedWidth = (width - imageLayoutParams.leftMargin - imageLayoutParams.rightMargin) / 2
                var allowedHeight: Int = allowedWidth * actualImageHeight / actualImageWidth
                if (allowedHeight > availableHeight) {
                    allowedHeight = availableHeight
                    allowedWidth = allowedHeight * actualImageWidth / actualImageHeight
                }
                // A stored commonImageWidth overrides the computed width, keeping image widths
                // consistent across passes.
                val newWidth = if (commonImageWidth == 0) allowedWidth else commonImageWidth
                val excerptSkip: Int
                // Images 100 px wide or narrower are dropped together with their attribution, and
                // the text then uses the full width.
                if (newWidth > 100) {
                    val imageAttributionWidth = View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.AT_MOST)
                    measureChildWithMargins(imageAttributionView, imageAttributionWidth, 0, heightMeasureSpec, currentHeight)
                    val imageWidth = View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY)
                    val imageHeight = View.MeasureSpec.makeMeasureSpec(availableHeight - wrHelper.outerHeight(imageAttributionView), View.MeasureSpec.AT_MOST)
                    imageOrVideoView.measure(imageWidth, imageHeight)
                    hideVideoIconIfLarge()
                    // The media's outer width is reserved beside the publisher and the excerpt so
                    // the text runs next to the image.
                    excerptSkip = wrHelper.outerWidth(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    excerptSkip = 0
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }
                playbackDurationLayoutParams.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, excerptSkip, heightMeasureSpec, currentHeight)
                currentHeight += wrHelper.outerHeight(publisherAttributionView)
                if (height - currentHeight > excerptView.lineHeight * excerptView.minLines) {
                    // The excerpt is narrowed by the image width for the height that the image and
                    // its attribution extend below the publisher, then wraps back to full width.
                    val layoutHeight = wrHelper.outerHeight(imageOrVideoView) + wrHelper.outerHeight(imageAttributionView) - wrHelper.outerHeight(publisherAttributionView)
                    val excerptMargins = excerptView.layoutParams as MarginLayoutParams
                    excerptView.setCorner(FLStaticTextView.Corner.TOP_RIGHT,
                            width - excerptSkip - excerptMargins.leftMargin - excerptMargins.rightMargin, layoutHeight)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            ItemPostView.ImageLayout.NO_IMAGE -> {
                // NO_IMAGE has no media, so the video icon and the duration are always hidden,
                // whatever bind set.
                videoIconView.visibility = View.GONE
                playbackDurationTextView.visibility = View.GONE
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += wrHelper.outerHeight(publisherAttributionView)

                applyTitleTextSize(widthDp, heightDp, width, titleLength, height - currentHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += wrHelper.outerHeight(titleView)

                paywallIndicatorLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += wrHelper.outerHeight(paywallIndicatorView)

                pinnedTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(pinnedTagView, widthMeasureSpec, heightMeasureSpec)

                topicTagViewLayoutParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE)
                    0
                else
                    itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)

                // The topic tag's height is kept so that it can be removed again if the stack
                // overflows or the excerpt needs the room.
                val topicTagExtraHeight = wrHelper.outerHeight(topicTagView)

                currentHeight += topicTagExtraHeight
                // If adding the topic tag overflows the view, it is hidden and its height returned
                // to the budget.
                if (currentHeight > height) {
                    topicTagView.visibility = View.GONE
                    currentHeight -= topicTagExtraHeight
                }

                if (height - currentHeight > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setCorner(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                } else {

                    //then get rid of the topic tag if needed
                    if (topicTagView.visibility == View.VISIBLE && (height - currentHeight) + topicTagExtraHeight > excerptView.lineHeight * excerptView.minLines) {
                        // The topic tag is dropped so the excerpt can take its minimum lines in
                        // the space freed.
                        topicTagView.visibility = View.GONE
                        excerptView.setCorner(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                    } else {
                        excerptView.visibility = View.GONE
                    }
                }
            }

            ItemPostView.ImageLayout.FULL_BLEED -> {
                // FULL_BLEED: the pinned and topic tags are budgeted; the paywall is measured but,
                // being placed at the top over the media, is not.
                playbackDurationLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                pinnedTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(pinnedTagView, widthMeasureSpec, heightMeasureSpec)

                topicTagViewLayoutParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE)
                    0
                else
                    itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)

                currentHeight += wrHelper.outerHeight(pinnedTagView) + wrHelper.outerHeight(topicTagView)

                paywallIndicatorLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                // The publisher is measured with the duration's width treated as used, so both fit
                // on the shared bottom row.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec,
                        wrHelper.outerWidth(playbackDurationTextView), heightMeasureSpec, currentHeight)
                currentHeight += Math.max(wrHelper.outerHeight(publisherAttributionView), wrHelper.outerHeight(playbackDurationTextView))
                imageLayoutParams.setMargins(0, 0, 0, 0)

                // The media is measured to exactly the whole view, under all the text.
                imageOrVideoView.measure(
                        View.MeasureSpec.makeMeasureSpec(width,
                                View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height,
                                View.MeasureSpec.EXACTLY))
                hideVideoIconIfLarge()

                // The title size fits the height left after the tags, the publisher row and the
                // bars.
                applyTitleTextSize(widthDp, heightDp, width, titleLength, height - currentHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                measureView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }

            else -> {
            }
        }
    }

    override fun setCarouselPageActive(active: Boolean) {
        // Video playback follows the carousel only when the video is shown and autoplay is still
        // allowed; activation plays it and deactivation pauses it.
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
        // A visible image or gallery is told the same active state.
        if (imageView.visibility == View.VISIBLE) {
            imageView.setActive(active)
        }
    }

    /**
     * Only effective before the first measure, which reads it in chooseLayout; onMeasure may also
     * reset it to false when the gallery does not fit.
     */
    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }
}
