/*
 * Binds a StatusItemCard into one of three status layouts. The Factory picks the layout from the
 * view type, the constructor looks up child views and builds helper binders, and bind fills the
 * views each time the holder is reused. bind stores the card in statusItem, which the click
 * listeners set in init read later, so clicks only work after the first bind. Status text is
 * linkified with the card's section links. An optional embedded item gets its own title, publisher
 * line, image and avatar, and whether it exists also sets how many lines the status text may use.
 */
package feed.cards

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import app.ads2.SectionActionHandler
import app.ads2.linkifySectionLinks
import app.feed.YoutubeVideoItem
import app.util2.getColorById
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class StatusItemViewHolder private constructor(
    section: Section,
    itemView: View,
    private val actionHandler: SectionActionHandler,
    embeddedItemIsSection: Boolean
) : FeedViewHolder(itemView) {

    private val statusTextContainer: View = itemView.findViewById(R.id.package_item_status_text_container)
    private val statusNumberView: TextView = itemView.findViewById(R.id.package_item_status_number)
    private val statusTextView: TextView = itemView.findViewById(R.id.package_item_status_text)
    private val embeddedContainer: View = itemView.findViewById(R.id.package_item_status_embedded_container)
    private val embeddedTitleView: TextView = itemView.findViewById(R.id.package_item_status_embedded_title)
    /**
     * May be null when the inflated layout has no avatar view; bind then skips all avatar handling
     * through the safe call.
     */
    private val embeddedAvatarView: FLMediaView? = itemView.findViewById(R.id.package_item_status_embedded_avatar)
    private val embeddedPublisherView: TextView = itemView.findViewById(R.id.package_item_status_embedded_publisher_name)
    private val embeddedImageView: FLMediaView = itemView.findViewById(R.id.package_item_status_embedded_image)
    /**
     * findViewById returns null when the layout has no separate image container, so the image view
     * itself is used instead and showing or hiding always has a target.
     */
    private val embeddedImageContainer: View = itemView.findViewById<View>(R.id.package_item_status_embedded_image_container)
        ?: embeddedImageView

    private val embeddedItemBinder = FeedItemMetaBinder(itemView, actionHandler, true, false)
    private val sectionItemBinder = SponsoredItemActions(section, itemView, actionHandler, false)
    /**
     * Created for every layout except ITEM_STATUS_SECTION, because the Factory passes true for
     * embeddedItemIsSection exactly for that view type.
     */
    private val sectionLinkBinder: PlaybackItemViewHolder? =
        if (embeddedItemIsSection) null else PlaybackItemViewHolder(itemView, actionHandler)

    /**
     * Assigned on every bind and read by both click listeners; a click before the first bind would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var statusItem: StatusItemCard

    init {
        itemView.setOnClickListener { openItem(itemView, it) }
        embeddedContainer.setOnClickListener { openEmbeddedItem(it) }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        // Throws ClassCastException if any other ListItem subtype is handed to this holder.
        statusItem = packageItem as StatusItemCard
        embeddedItemBinder.bindPackageItem(statusItem)
        val sectionItem = statusItem.statusItem.value
        sectionItemBinder.bind(sectionItem, statusItem.isInGroup())
        sectionLinkBinder?.setAudioItem(statusItem.contentHolder?.item)

        statusNumberView.setTextOrHide(statusItem.numberLabel)

        val context = itemView.context

        // A title that is only a URL is not shown as status text
        val statusLabel = if (Patterns.WEB_URL.matcher(statusItem.title).matches()) {
            null
        } else {
            statusItem.title
        }

        val statusText = if (statusLabel != null) {
            statusLabel.linkifySectionLinks(
                statusItem.validSectionLinks,
                context.getColorById(R.color.brand_red),
                sourceURL = section.remoteId
            ) { sectionLink ->
                actionHandler.openSectionLink(sectionLink)
            }
        } else {
            null
        }

        statusTextView.text = statusText

        // Hidden when the title was a bare URL or is blank, so no empty text block takes up space.
        statusTextContainer.isVisible = !statusText.isNullOrBlank()

        statusItem.contentHolder?.let { embeddedItem ->
            embeddedContainer.visibility = View.VISIBLE
            embeddedTitleView.text = embeddedItem.title

            // For YouTube items the source is placed into the on_service string with the YouTube
            // name; a null source becomes an empty string, and trim removes the spacing that would
            // be left around it.
            val embeddedPublisherName = if (embeddedItem.item is YoutubeVideoItem) {
                context.getString(R.string.on_service, embeddedItem.source ?: "", context.getString(R.string.youtube))
                    .trim()
                    .toString()
            } else {
                embeddedItem.source
            }

            embeddedPublisherView.text = embeddedPublisherName
            // The container is toggled rather than the image view, so any frame around the image
            // disappears with it.
            if (embeddedItem.image != null) {
                embeddedImageContainer.visibility = View.VISIBLE
                ImageLoader.newBuilder(context)
                    .load(embeddedItem.image)
                    .into(embeddedImageView)
            } else {
                embeddedImageContainer.visibility = View.GONE
            }
            embeddedAvatarView?.run {
                val avatarImage = embeddedItem.authorImage
                if (avatarImage == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    ImageLoader.newBuilder(context)
                        .circleCrop()
                        .placeholder(R.drawable.avatar_default)
                        .load(avatarImage)
                        .into(this)
                }
            }
            // With an embedded card shown below, the status text is capped at 3 lines; without one
            // it may run to 10.
            statusTextView.maxLines = 3
        } ?: run {
            // Runs only when contentHolder is null: the let block ends with an assignment, so it
            // yields Unit and never falls through to this branch.
            embeddedContainer.visibility = View.GONE
            statusTextView.maxLines = 10
        }
    }

    private fun openItem(itemView: View, view: View) {
        // Hands the card's statusItem wrapper, not its unwrapped value, to the handler with the
        // "layout" source.
        actionHandler.onItemClick(statusItem.statusItem, itemView, "layout")
    }

    private fun openEmbeddedItem(view: View) {
        statusItem.contentHolder?.let {
            // Does nothing when the card has no embedded item; in that case bind has already
            // hidden the container.
            actionHandler.onItemClick(it.item, view, "layout")
        }
    }

    companion object Factory {

        fun create(
            section: Section,
            viewType: FeedHeaderViewType,
            parent: ViewGroup,
            actionHandler: SectionActionHandler
        ): StatusItemViewHolder {
            // Small and section view types have their own layouts; every other view type shares
            // the medium-or-large layout.
            val layoutId = when (viewType) {
                FeedHeaderViewType.ITEM_STATUS_SECTION -> R.layout.package_item_status_section
                FeedHeaderViewType.ITEM_STATUS_SMALL -> R.layout.package_item_status_small
                else -> R.layout.package_item_status_medium_or_large
            }
            // The parent is used only for layout params, and attachToRoot is false, so attaching
            // the view is left to the list that owns the holder.
            val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return StatusItemViewHolder(
                section,
                itemView,
                actionHandler,
                viewType == FeedHeaderViewType.ITEM_STATUS_SECTION
            )
        }
    }
}
