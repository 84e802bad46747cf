/*
 * Binds the current-video row of the TV player: the title, a description with inline section links
 * and an expand toggle, the publisher's avatar and byline, and a quality badge. FeedItemMetaBinder
 * fills the shared item metadata. The expanded field is shared by the toggle's click listener and
 * setDescriptionExpanded. Each bind resets it to collapsed, and a posted layout check decides
 * whether the toggle is shown.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.ArticleTextFormatter
import app.ads2.SectionActionHandler
import app.ads2.linkifySectionLinks
import app.feed.YoutubeVideoItem
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import app.util.nullIfBlank
import app.util2.AndroidUtils
import feed.cards.FeedItemMetaBinder
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardApp
import flipboard.util.ImageLoader

class VideoInfoViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_current_video_info, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_video_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.tv_video_description)
    private val expandContainer = itemView.findViewById<View>(R.id.tv_video_description_expand_collapse_container)
    private val expandIcon = itemView.findViewById<View>(R.id.tv_video_description_expand_collapse_icon)
    private val publisherAvatar = itemView.findViewById<FLMediaView>(R.id.tv_video_publisher_avatar)
    private val publisherName = itemView.findViewById<TextView>(R.id.tv_video_publisher_name)
    private val itemBinder = FeedItemMetaBinder(itemView, actionHandler, true, false)
    /**
     * Survives across binds on this holder instance, which is why bind resets it explicitly.
     */
    private var expanded = false

    init {
        expandContainer.setOnClickListener { setDescriptionExpanded(!expanded) }
    }

    /**
     * Collapsed allows four title lines and two description lines; expanded lifts both limits and
     * turns the chevron 180 degrees.
     */
    private fun setDescriptionExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            titleView.maxLines = Int.MAX_VALUE
            descriptionView.maxLines = Int.MAX_VALUE
            expandIcon.rotation = 180F
        } else {
            titleView.maxLines = 4
            descriptionView.maxLines = 2
            expandIcon.rotation = 0F
        }
    }

    override fun bind(item: TvListItem) {
        // Rows that are not a CurrentVideoItem, or that carry no video, are left as they were.
        val currentVideoItem = item as? CurrentVideoItem ?: return
        val video = currentVideoItem.videoItem ?: return
        itemBinder.bindItem(video)
        val context = itemView.context

        titleView.text = video.title
        // Hidden until the posted layout check below shows the description is actually truncated.
        expandContainer.visibility = View.GONE

        // An excerpt identical to the title is dropped, so the title is not repeated; the
        // description view is then hidden.
        val descriptionText = video.excerpt?.takeIf { it != video.title }
        val linked = descriptionText?.let {
            it.linkifySectionLinks(
                sectionLinks = video.value.sectionLinks?.mapNotNull { link -> link.toValidSectionLink() },
                color = AndroidUtils.resolveThemeColor(context, R.attr.textSecondary),
                typeface = FlipboardApp.instance.boldTypeface,
            )
        }
        AndroidUtils.setTextOrHide(descriptionView, linked)
        // Must run before the posted check so that ellipsis is measured against the collapsed
        // two-line limit.
        setDescriptionExpanded(false)
        // Show the expand toggle only when the collapsed description is ellipsized
        descriptionView.post {
            // The posted block runs after layout. With no layout yet, the toggle stays hidden; a
            // five-line description cut to two gets an ellipsis on its last line, which shows the
            // toggle.
            val layout = descriptionView.layout
            if (layout != null) {
                expandContainer.visibility =
                    if (layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0) View.VISIBLE else View.GONE
            }
        }

        // Without an author section link, the whole publisher block is skipped.
        video.authorSectionLink?.let { sectionLink ->
            sectionLink.image?.let {
                publisherAvatar.visibility = View.VISIBLE
                ImageLoader.with(context)
                    .load(it)
                    .placeholder(R.drawable.avatar_default)
                    .circleCrop()
                    .into(publisherAvatar)
            } ?: run {
                publisherAvatar.visibility = View.GONE
            }

            // Prefers the link's non-blank title, then the video's author name, otherwise null.
            val publisherTitle = sectionLink.title?.nullIfBlank() ?: video.authorName.nullIfBlank()
            publisherName.setText(
                ArticleTextFormatter.buildByline(
                    context = context,
                    sectionLink = sectionLink,
                    section = publisherTitle,
                    author = video.value.itemPrice,
                    color = AndroidUtils.resolveThemeColor(context, R.attr.textTertiary),
                    typeface = FlipboardApp.instance.regularTypeface,
                    shouldShowYoutubeIcon = video is YoutubeVideoItem,
                    youtubeVideoAuthor = video.authorName,
                    onClickListener = { actionHandler.openSectionLink(it) },
                )
            )
            // The bolt icon appears only for high-quality content; a 0 resource id clears the
            // start drawable.
            publisherName.setCompoundDrawablesWithIntrinsicBounds(if (video.value.contentQuality == FeedItem.CONTENT_QUALITY_HIGH) R.drawable.ic_redbolt else 0, 0, 0, 0)
        }
    }
}
