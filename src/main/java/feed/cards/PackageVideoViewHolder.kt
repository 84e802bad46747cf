/*
 * Renders one video entry of a package in the section feed and routes its taps to the shared
 * action handler. create picks the small or medium layout and wraps the inflated view. bind then
 * fills media, title, avatar, byline, quality badge and timestamp, and hands header, sponsored
 * metadata and playback controls to three helper binders that share the same view. The bound item
 * is kept so that listeners set up once act on whatever item is currently shown.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.ArticleTextFormatter
import app.ads2.SectionActionHandler
import app.feed.YoutubeVideoItem
import app.support.getRelativeTime
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class PackageVideoViewHolder private constructor(
    section: Section,
    itemView: View,
    private val actionHandler: SectionActionHandler)

    : PackageItemViewHolder(itemView) {

    /**
     * Set by bind. The click listeners read it, so a click before the first bind would throw.
     */
    private lateinit var videoItem: VideoPackageItem
    private val mediaGroup: FLMediaViewGroup =
        itemView.findViewById<FLMediaViewGroup>(R.id.package_item_video_media)
    private val titleView: TextView =
        itemView.findViewById<TextView>(R.id.package_item_video_title)
    private val avatarView: FLMediaView =
        itemView.findViewById<FLMediaView>(R.id.package_item_video_publisher_avatar)
    private val publisherView: TextView =
        itemView.findViewById<TextView>(R.id.package_item_video_publisher_name)
    private val timestampView: TextView =
        itemView.findViewById<TextView>(R.id.package_item_video_timestamp)
    private val headerBinder: FeedItemMetaBinder = FeedItemMetaBinder(itemView, actionHandler, false, false)
    /**
     * Its isAuthorShown state is read later in bind to decide whether the avatar is shown.
     */
    private val metadataBinder: SponsoredItemActions = SponsoredItemActions(section, itemView, actionHandler, false, true)
    private val actionBinder: PlaybackItemViewHolder = PlaybackItemViewHolder(itemView, actionHandler)

    init {
        // Listeners are attached once per holder; rebinding changes the item they act on, not the
        // listeners.
        itemView.setOnClickListener { onItemClick(itemView, it) }
        avatarView.setOnClickListener { onAvatarClick(it) }
    }

    private fun onItemClick(itemView: View, view: View) {
        actionHandler.onItemClick(videoItem.item, itemView, "layout")
    }

    private fun onAvatarClick(view: View) {
        // Avatar taps do nothing when the item has no section link.
        videoItem.sectionLink?.let { actionHandler.openSectionLink(it) }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        // Only VideoPackageItem is supported; any other ListItem fails this cast.
        val videoItem = packageItem as VideoPackageItem
        this.videoItem = videoItem

        headerBinder.bindPackageItem(this.videoItem)

        // The item source must be a FeedItem; the same cast is repeated below for the price.
        val feedItem = videoItem.item.value as FeedItem
        // Must run before the avatar check, which reads isAuthorShown from this binder.
        metadataBinder.bind(feedItem, videoItem.isInGroup())

        actionBinder.setAudioItem(videoItem.item)

        val context = itemView.context
        val images: List<FLMediaViewGroup.MediaItem.ValidImageItem>? = videoItem.images?.map { FLMediaViewGroup.MediaItem.ValidImageItem(it) }
        // A null or empty image list hides the media area and also the playback controls.
        if (images != null && images.isNotEmpty()) {
            mediaGroup.visibility = View.VISIBLE
            mediaGroup.setItems(images, null, null)
        } else {
            mediaGroup.visibility = View.GONE
            actionBinder.hide()
        }
        titleView.text = videoItem.itemTitle

        val image = videoItem.sectionLink?.image
        // The avatar appears only when the section link has an image and the metadata row is not
        // already showing the author.
        if (image != null && !metadataBinder.isAuthorShown()) {
            avatarView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context).load(image).placeholder(R.drawable.avatar_default).circleCrop().into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }

        val sectionLink = videoItem.sectionLink
        val domain = videoItem.domain
        val itemPrice = (videoItem.item.value as FeedItem).itemPrice
        val colorPrimary = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
        val typeface = FlipboardManager.instance.regularTypeface
        val isSponsored = videoItem.item is YoutubeVideoItem
        val videoLabel = videoItem.item.authorName
        // The byline combines the link, domain, price, video label and sponsored flag.
        // openSectionLink is passed in as the callback for its section link.
        val byline = ArticleTextFormatter.buildByline(context, sectionLink, domain, itemPrice, colorPrimary, typeface, isSponsored, videoLabel, actionHandler::openSectionLink)
        publisherView.text = byline
        // The start drawable is the red bolt for high-quality items. 0 clears it, so a recycled
        // view drops a stale badge.
        publisherView.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.highQuality) R.drawable.ic_redbolt else 0, 0, 0, 0)

        val timestamp = videoItem.item.timestamp
        // A missing timestamp sets null text, which clears any time left from a previously bound
        // item.
        val timeString = timestamp?.getRelativeTime(context, false)
        timestampView.text = timeString
    }

    companion object {
        fun create(section: Section, viewType: SectionFeedAdapter.Companion.ViewType, parent: ViewGroup, actionHandler: SectionActionHandler): PackageVideoViewHolder {
            // Only the small and medium video types map to a layout; any other view type throws
            // IllegalArgumentException.
            val layoutId = when (viewType) {
                SectionFeedAdapter.Companion.ViewType.ITEM_VIDEO_SMALL -> R.layout.package_item_video_small
                SectionFeedAdapter.Companion.ViewType.ITEM_VIDEO_MEDIUM -> R.layout.package_item_video_medium
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PackageVideoViewHolder::class.java.simpleName}!")
            }
            // attachToRoot is false: the parent supplies layout params, and the view is attached
            // later by its owner.
            val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return PackageVideoViewHolder(section, itemView, actionHandler)
        }
    }
}
