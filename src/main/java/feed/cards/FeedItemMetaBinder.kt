/*
 * Binds a feed item's action bar: share, like, comment, flip and overflow buttons plus an optional
 * relative timestamp. Click handlers are set once in the constructor and always act on the most
 * recently bound item. While the view is attached, a commentary observer on the item redraws the
 * like icon. The overlay flag switches every icon and the timestamp between white and theme
 * colours, and applyOverlay re-applies those colours whenever the flag changes.
 */
package feed.cards

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import app.ads2.SectionActionHandler
import app.feed.FeedItem2
import app.support.getRelativeTime
import app.util.ColorUtils
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class FeedItemMetaBinder(
    private val itemView: View,
    actionHandler: SectionActionHandler,
    private val showTimestamp: Boolean,
    private var overlay: Boolean
) {
    /**
     * Set by bind; the attach listener and click handlers read it, so bind must run before the
     * view is attached or a button is tapped.
     */
    private lateinit var feedItem: FeedItem
    private val shareButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_share)
    private val likeButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_like)
    private val commentButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_comment)
    private val flipButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_flip)
    private val overflowButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_overflow)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_action_bar_timestamp)

    private val whiteColor = AndroidUtils.getColorById(itemView.context, R.color.white)

    /**
     * Registers the observer on attach and removes it on detach, so like changes update the icon
     * only while the row is on screen.
     */
    init {
        val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                updateLikeIcon(item.isLiked)
            }
        }

        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                feedItem.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                feedItem.removeObserver(commentaryObserver)
            }
        })

        shareButton.setOnClickListener { actionHandler.showItemActions(feedItem) }
        commentButton.setOnClickListener { actionHandler.openItem(feedItem) }
        // The like button opens the item menu anchored to the tapped view.
        likeButton.setOnClickListener { anchor ->
            actionHandler.showItemMenu(feedItem, anchor)
        }
        flipButton.setOnClickListener { actionHandler.showItemDetails(feedItem) }
        overflowButton.setOnClickListener { anchor ->
            actionHandler.showItemOverflow(feedItem, anchor, anchorTop = false, showAllLayouts = false, showContextMenuForHeader = false)
        }

        // Forced because overlay already holds the constructor value, so the "unchanged" check
        // would otherwise skip the initial tinting.
        applyOverlay(overlay, force = true)
    }

    /**
     * The filled heart keeps its own colours. The outline heart is mutated before its colour
     * filter is set, so the tint stays on this instance and does not reach other users of the same
     * drawable state.
     */
    private fun updateLikeIcon(liked: Boolean) {
        val drawable: Drawable = if (liked) {
            AndroidUtils.getDrawableOrThrow(likeButton.context, R.drawable.ic_blnc_heart_filled)
        } else {
            AndroidUtils.getDrawableOrThrow(likeButton.context, R.drawable.ic_blnc_heart).mutate().apply {
                colorFilter = ColorUtils.getTintFilter(iconColor)
            }
        }
        likeButton.setImageDrawable(drawable)
    }

    private val iconColor: Int
        get() = if (overlay) whiteColor else AndroidUtils.resolveThemeColor(itemView.context, R.attr.buttonDefault)

    /**
     * The like button is hidden when the item is not likeable or the current user hides likes. A
     * dateCreated argument takes precedence over the item's own date.
     */
    fun bind(item: FeedItem, dateCreated: Long? = null) {
        feedItem = item

        shareButton.isVisible = item.canShareUrl()
        if (!feedItem.isLikeable() || FlipboardManager.instance.getUser().shouldHideLikes()) {
            likeButton.isVisible = false
        } else {
            likeButton.isVisible = true
            updateLikeIcon(feedItem.isLiked)
        }
        flipButton.isVisible = feedItem.canShareUrl()

        timestampView.isVisible = showTimestamp
        if (showTimestamp) {
            // A missing or non-positive date gives null text. For example, with no argument and an
            // item date of 0, the timestamp shows blank.
            timestampView.text = (dateCreated ?: item.dateCreated).takeIf { it > 0 }
                ?.let { it.getRelativeTime(itemView.context, false) }
        }
    }

    fun bindPackageItem(packageItem: GroupablePackageItem<out FeedItem2<FeedItem>>) {
        bindItem(packageItem.item)
    }

    /**
     * Defaults to the wrapper's timestamp. If that is null, bind falls back to the inner item's
     * dateCreated.
     */
    fun bindItem(item: FeedItem2<FeedItem>, dateCreated: Long? = item.timestamp) {
        bind(item.value, dateCreated)
    }

    /**
     * The like button is not tinted here. Its colour comes from updateLikeIcon, which can only run
     * once an item has been bound.
     */
    fun applyOverlay(isOverlay: Boolean, force: Boolean = false) {
        if (force || overlay != isOverlay) {
            overlay = isOverlay
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(iconColor))
            ImageViewCompat.setImageTintList(commentButton, ColorStateList.valueOf(iconColor))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(iconColor))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(iconColor))
            val timestampColor = if (overlay) whiteColor else AndroidUtils.resolveThemeColor(itemView.context, R.attr.textTertiary)
            timestampView.setTextColor(timestampColor)

            if (::feedItem.isInitialized) {
                updateLikeIcon(feedItem.isLiked)
            }
        }
    }
}
