/*
 * Builds one carousel page for a feed item: an optional full-area image, with image and text
 * overlays placed on it from the item's overlay customizations. Callers set the page index and the
 * heights first, because bind and setOverlays read them. bind adds the background image and hands
 * the customizations to setOverlays, which creates, sizes and positions one child for each
 * matching entry. Image overlays are kept in overlayViews so setCarouselPageActive can switch them
 * together; text overlays are not tracked.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.ads2.getActivity
import app.util.blendColors
import app.util.dpToPx
import app.util.dpToPxCapped
import app.util.dpToPxCeil
import app.util.dpToPxCeilCapped
import app.util.getSafeZoneSize
import app.util.getScaleFactor
import app.util.getScreenHeight
import app.util.getScreenWidth
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.CarouselPage
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageLoader
import imagefit.fitsSafeZone
import app.util2.getColorById

class FeedItemOverlayView(context: Context) : FrameLayout(context), ItemView,
    CarouselPage {
    private lateinit var section: Section
    /**
     * Page position within a multi-page item; only customizations whose targetMultipageIndex
     * equals it are shown. It stays -1 until setIndex is called.
     */
    private var index = -1
    private lateinit var feedItem: FeedItem
    /**
     * Page and header heights in pixels, set by setInsets; overlay margins use their difference as
     * the content height.
     */
    private var itemHeight = getScreenHeight()
    private var headerHeight = 0
    /**
     * Base margin in dp added on every side of each overlay, before its own insets.
     */
    private val overlayPadding = 12
    /**
     * Shrinks overlay font sizes: a fontSize of 15 becomes 13.5 and is truncated to 13 dip.
     */
    private val fontScale = 0.9
    private var overlayViews: List<FLMediaView> = emptyList()

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * Ad items open the link through the ad tracker and log the click. Other items first try the
     * app's URL handler and fall back to a generic ACTION_VIEW intent only when it returns false.
     */
    private fun onOverlayClick(url: String, view: View) {
        val flintAd = getItem().flintAd
        if (flintAd != null) {
            val activity = getActivity(this)
            FeedAdManager.openAdLink(activity, section, flintAd, url)
            FeedAdManager.logAdClick(getItem().getClickTrackingUrls(), flintAd)
        } else if (!FlipboardUrlHandler.handleUrl(
                context, Uri.parse(url), "advertisement", null
            )
        ) {
            context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        }
    }

    private fun setOverlays(customizations: List<OverlayCustomizations>) {
        for (customization in customizations) {
            if (customization.targetMultipageIndex != index) {
                continue
            }
            val image = customization.image
            val text = customization.text
            // An image takes precedence when a customization carries both; one with neither is
            // skipped and adds no view.
            val overlayView = if (image != null) {
                val mediaView = FLMediaView(context)
                if (image.noCrop()) {
                    mediaView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    ImageLoader.with(context).loadImage(image).into(mediaView)
                } else {
                    mediaView.scaleType = ImageView.ScaleType.FIT_CENTER
                    ImageLoader.with(context).loadImage(image).reset().into(mediaView)
                }
                overlayViews = overlayViews + mediaView
                mediaView
            } else if (text != null) {
                val textView = FLStaticTextView(context)
                textView.text = text
                val typeface = customization.fontWeight
                val typefaceType = customization.fontType
                // The custom typeface is applied only when both weight and type are present;
                // otherwise the text view keeps its default.
                if (typeface != null && typefaceType != null) {
                    textView.setTypeface(
                        FlipboardManager.getInstance().getFontByWeightAndType(typeface, typefaceType)
                    )
                }
                textView.setLineSpacingMultiplier(customization.lineHeightMultiple)
                textView.setTextColor(getColorById(context, R.color.text_white))
                textView.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP, (customization.fontSize.toDouble() * fontScale).toInt()
                )
                textView
            } else continue
            val url = customization.clickOutURL
            if (url != null) {
                overlayView.setOnClickListener { v: View -> onOverlayClick(url, v) }
            }
            val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val vAlign = customization.verticalAlignment

            // Unknown or missing alignment strings give 0, which adds no gravity on that axis; the
            // two axes are then combined with a bitwise or.
            val verticalGravity = if (vAlign != null) {
                when (vAlign) {
                    "top" -> {
                        Gravity.TOP
                    }

                    "bottom" -> {
                        Gravity.BOTTOM
                    }

                    "center" -> {
                        Gravity.CENTER_VERTICAL
                    }

                    else -> {
                        0
                    }
                }
            } else {
                0
            }

            val hAlign = customization.horizontalAlignment
            var horizontalGravity = 0
            if (hAlign != null) {
                horizontalGravity = when (hAlign) {
                    "left" -> {
                        Gravity.LEFT
                    }

                    "right" -> {
                        Gravity.RIGHT
                    }

                    "center" -> {
                        Gravity.CENTER_HORIZONTAL
                    }

                    else -> {
                        0
                    }
                }
            }
            layoutParams.gravity = verticalGravity or horizontalGravity

            // For horizontally centered overlays, images get no left/right insets and text gets
            // the larger of the two insets on both sides.
            var leftInset = customization.leftInset
            var rightInset = customization.rightInset
            // Example: a centered text overlay with left 4 and right 10 gets 10 on both sides,
            // which keeps it centered.
            if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                if (image != null) {
                    rightInset = 0.0f
                    leftInset = rightInset
                } else if (rightInset > leftInset) {
                    leftInset = rightInset
                } else {
                    rightInset = leftInset
                }
            }
            val contentHeight = itemHeight - headerHeight
            // With itemHeight 2000, headerHeight 200 and a 2000 px screen, the factor is 0.9, so a
            // topInset of 100 becomes 90 before the padding is added.
            val topInsetFactor = (contentHeight).toFloat() / (getScreenHeight()).toFloat()

            layoutParams.leftMargin = dpToPx(overlayPadding + leftInset)
            layoutParams.rightMargin = dpToPx(overlayPadding + rightInset)

            // Top and bottom insets are scaled by the share of the screen height taken by the
            // content below the header, and capped to that height.
            val overlayTopInset = topInsetFactor * customization.topInset
            val topMargin = dpToPxCapped(overlayPadding + overlayTopInset, contentHeight)
            // Only top-aligned overlays are pushed below the header, and only when their margin is
            // smaller than it: a 150 px margin under a 200 px header becomes 350, while 250 stays
            // 250.
            layoutParams.topMargin = if (verticalGravity == Gravity.TOP) {
                if (topMargin < headerHeight) topMargin + headerHeight else topMargin
            } else {
                topMargin
            }
            layoutParams.bottomMargin =
                dpToPxCapped(overlayPadding + topInsetFactor * customization.bottomInset, contentHeight)

            // Use the provided max width/height when set, otherwise the scaled image size.
            // Text without a max size wraps its content.
            val maxWidth = customization.imageMaxWidth
            val maxHeight = customization.imageMaxHeight
            // Both limits must be positive to be used; the height is then capped to the page
            // height.
            if (maxWidth > 0.0f && maxHeight > 0.0f) {
                layoutParams.width = dpToPx(maxWidth)
                layoutParams.height = dpToPxCapped(maxHeight, itemHeight)
            } else if (image != null) {
                val scale = getScaleFactor(image.original_width, image.original_height)
                layoutParams.width = dpToPxCeil(image.original_width * scale)
                layoutParams.height = dpToPxCeilCapped(scale * image.original_height, itemHeight)
            }
            addView(overlayView, layoutParams)
        }
    }

    override fun setTopOffset(topOffset: Int): Boolean {
        return false
    }

    fun setInsets(headerHeight: Int, itemHeight: Int) {
        this.headerHeight = headerHeight
        this.itemHeight = itemHeight
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): FeedItemOverlayView {
        return this
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    /**
     * Reads the index and heights set earlier, so those setters must run before it.
     */
    override fun bind(sidebarGroup: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section

        // Multi-page items only show their overlays
        if (feedItem.isImage && !feedItem.isMultiPage) {
            val image = feedItem.image
            val w = image?.original_width
            val h = image?.original_height
            val totalHeight = itemHeight + headerHeight
            val itemWidth = getScreenWidth()
            val mediaView = FLMediaView(context)
            val mediaRequest = ImageLoader.with(context).loadImage(feedItem.image)
            // When either dimension is missing, no image is loaded, but the empty media view is
            // still added.
            if (w != null && h != null) {
                // An image wider than the screen is scaled to the full height, any other image
                // to the full width, so that it covers the whole area.
                val isImageWiderThanScreen = w * 1.0f / h > itemWidth * 1.0f / totalHeight
                val scale = if (isImageWiderThanScreen) totalHeight.toFloat() / h else itemWidth.toFloat() / w

                // Images that don't fit the safe zone are shown whole on a background taken from
                // their dominant color
                val inSafeZone = fitsSafeZone(
                    w, h, itemWidth, totalHeight, scale,
                    getSafeZoneSize(25f, getActivity(this))
                )
                if (!inSafeZone) {
                    mediaView.scaleType = ImageView.ScaleType.FIT_CENTER
                    mediaRequest.reset()
                    // Only the first dominant color is used, blended with the translucent_black_30
                    // color. With no dominant colors the background is plain black.
                    val dominantColors = feedItem.image?.dominantColors ?: intArrayOf()
                    val dominantColor =
                        if (dominantColors.isNotEmpty()) {
                            blendColors(getColorById(context, R.color.translucent_black_30), dominantColors[0])
                        } else {
                            Color.BLACK
                        }
                    background = ColorDrawable(dominantColor)
                }
                mediaRequest.into(mediaView)
            }
            addView(mediaView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        // Overlays
        overlayViews = emptyList()
        setOverlays(feedItem.overlayCustomizations ?: emptyList())
    }

    /**
     * Only image overlays are toggled; text overlays and the full-area image are left alone.
     */
    override fun setCarouselPageActive(active: Boolean) {
        for (view in overlayViews) {
            view.setActive(active)
        }
    }

    fun setIndex(index: Int) {
        this.index = index
    }

    /** Sets the header height above the page and the page's own height, in pixels. */
    fun setHeights(headerHeight: Int, itemHeight: Int) {
        this.headerHeight = headerHeight
        this.itemHeight = itemHeight
    }
}
