/*
 * Card view for a single video feed item, inflated from layout_video_item_single into this
 * ConstraintLayout. bind stores the item, then fills the media image, title, attribution line and
 * formatted duration through setTextOrHide. It also wires the overflow button to open the item's
 * action bar through ActionDispatcher. The item property required by FeedItemView reads back the
 * stored item, so it must not be read before a bind with non-null arguments.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util2.resolveThemeColor
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.ActionBarState
import flipboard.gui.section.ActionDispatcher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SectionTextHelper
import flipboard.model.FeedItem
import flipboard.service.Section
import app.ads2.getActivity

class VideoItemView(context: Context) : ConstraintLayout(context), FeedItemView {

    /**
     * Because this view is passed as the root, inflate attaches the layout to it and returns this
     * view, so rootView is this ConstraintLayout itself.
     */
    private val rootView = LayoutInflater.from(context).inflate(R.layout.layout_video_item_single, this)
    private val mediaView = findViewById<FLMediaViewGroup>(R.id.item_video_media)
    private val titleView = findViewById<TextView>(R.id.item_video_title)
    private val attributionView = findViewById<TextView>(R.id.item_video_publisher_attribution)
    private val durationView = findViewById<TextView>(R.id.item_video_playback_duration)
    private val overflowMenuButton = findViewById<ImageView>(R.id.item_video_overflow_menu)
    /**
     * Reading item before bind has stored a value throws UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: FeedItem

    override fun getItem(): FeedItem = videoItem

    override fun getView(): VideoItemView = this

    override fun isFullWidth() = false

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null section or item leaves the view unchanged, including any item bound earlier.
        if (section == null || item == null) return
        this.videoItem = item

        // With no available image, setImages is not called and the media view keeps whatever it
        // showed before.
        item.availableImage?.let { image -> mediaView.setImages(listOf(image), null, null) }
        titleView.setTextOrHide(videoItem.strippedTitle)
        attributionView.setTextOrHide(
            SectionTextHelper.getAttributionText(
                context, section, item, context.resolveThemeColor(R.attr.textTertiary),
                true, true, true
            )
        )
        // Only positive durations are formatted: formatElapsedTime takes seconds, so 125 becomes
        // 02:05, while 0 or a negative value passes null.
        durationView.setTextOrHide(videoItem.duration.takeIf { it > 0 }?.let { DateUtils.formatElapsedTime(it.toLong()) })
        // The listener captures this call's section and item, and a later bind replaces it.
        overflowMenuButton.setOnClickListener { onOverflowClick(section, item, it) }
    }

    override fun setTopOffset(offset: Int): Boolean {
        (rootView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = offset
        return true
    }

    private fun onOverflowClick(section: Section, item: FeedItem, view: View) {
        // Opens the item action bar with the home, reply and rectangular-icon flags set, passing
        // "layout" as the third navigation argument.
        ActionDispatcher.dispatchSectionAction(
            SectionNavigationArgs(getActivity(), section, "layout"),
            ActionBarState.ItemActionBarState(item, this.view, true, true, true)
        )
    }
}
