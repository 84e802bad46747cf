/*
 * Shows an image item on a phone as an FLMediaView that fills the frame, with a caption TextView
 * pinned to the frame's bottom on top of it. setIsFullBleed switches the picture between cropping
 * and fitting and restyles the caption. isInverted also changes the caption's text color.
 * isFullBleedFor compares the picture's aspect ratio with that of a page area, to decide whether
 * full bleed suits it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.util.AgentInfoHolder
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.abs

/**
 * An image item on a phone page: the picture, and its caption over (full bleed) or below it.
 */
class ImageItemViewPhone(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), FeedItemView {

    private val imageView = FLMediaView(context)
    private val captionView = TextView(context)
    private lateinit var feedItem: FeedItem
    private var fullBleed = false

    /** Light text on a dark background. */
    var isInverted = false
        set(value) {
            field = value
            updateCaptionColors()
        }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        captionView.setPadding(padding, padding / 2, padding, padding)
        // Captions longer than three lines are cut off.
        captionView.maxLines = 3
        addView(captionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        updateCaptionColors()
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        fullBleed = isFullBleed
        // Full bleed crops the picture to fill the frame; otherwise the whole picture fits inside
        // it.
        imageView.scaleType = if (isFullBleed) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        updateCaptionColors()
    }

    private fun updateCaptionColors() {
        // Over a full-bleed picture the caption sits on a dark scrim.
        val onScrim = fullBleed || isInverted
        // White text is used on the scrim or when inverted. The scrim itself appears only in full
        // bleed, so inverted alone gives white text on a transparent background.
        captionView.setTextColor(if (onScrim) Color.WHITE else context.getColor(R.color.text_primary))
        captionView.setBackgroundColor(if (fullBleed) context.getColor(R.color.translucent_black_30) else Color.TRANSPARENT)
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun isFullWidth(): Boolean = fullBleed

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        item ?: return
        feedItem = item
        // The caption falls back to the stripped title, and it is hidden when both are null or
        // blank.
        ImageLoader.with(context).loadImage(item.availableImage).into(imageView)
        val caption = item.captionText ?: item.strippedTitle
        captionView.text = caption
        captionView.visibility = if (caption.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Whether the item's picture can fill a page area of [areaWidth] x [areaHeight] (fractions
         * of the screen) without cropping much of it.
         */
        fun isFullBleedFor(item: FeedItem, areaWidth: Float, areaHeight: Float): Boolean {
            val image = item.availableImage ?: return false
            val width = image.original_width
            val height = image.original_height
            // A missing size or any nsfw value above zero rules out full bleed.
            if (width <= 0 || height <= 0 || item.nsfw > 0) return false
            // Converts the area to pixels before taking its ratio. For example, on a 1080 x 1920
            // screen an area of 1 x 0.5 gives 1080 / 960 = 1.125; a 1200 x 1000 picture (ratio
            // 1.2) differs by 0.075 and is full bleed only when the configured limit is above
            // 0.075.
            val areaRatio = (areaWidth * AgentInfoHolder.getScreenWidth()) / (areaHeight * AgentInfoHolder.getScreenHeight())
            val imageRatio = width.toFloat() / height
            return abs(imageRatio - areaRatio) < ConfigSettingStore.getConfig().imageMaxFullBleedRatioDifference
        }
    }
}
