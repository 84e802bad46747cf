/*
 * A RecyclerView row for one view history entry. bind stores the entity, resets the colors and
 * indicators the row may carry from a previous entry, and then picks a binder by item type. Posts,
 * section items and videos all end in bindItemContent for title, avatar, badges and thumbnail, and
 * section items also get a type label and a tinted background. Playback and meta binders are
 * refreshed for every item. Row clicks cache the item for the section before handing it to the
 * action handler, and publisher clicks open a section link when one can be found.
 */
package history.search

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import feed.cards.FeedItemMetaBinder
import feed.cards.PlaybackItemViewHolder
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.history.ViewHistoryEntity
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.FeedItemCache
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.feed.AuthorInfo
import app.feed.Post
import app.feed.SectionItem
import app.feed.Video
import app.ads2.AuthorSectionLinkFactory
import app.ads2.SectionActionHandler
import app.util2.AndroidUtils

class ViewHistoryViewHolder(
    view: View,
    private val actionHandler: SectionActionHandler,
    private val section: Section
) : RecyclerView.ViewHolder(view) {

    private val title: TextView
    private val publisher: View
    private val avatar: FLMediaView
    private val curatedBy: TextView
    private val curatorName: TextView
    private val smallImageContainer: View
    private val imageGroup: FLMediaViewGroup
    private val typeLabel: TextView
    private var metaBinder: FeedItemMetaBinder
    private val playbackBinder: PlaybackItemViewHolder
    private val storyboardIndicatorContainer: View
    private val typeIndicatorImage: View

    /**
     * Set by bind and read by both click handlers, so bind must run before the row can be clicked.
     */
    private lateinit var viewHistoryEntity: ViewHistoryEntity

    init {
        title = view.findViewById(R.id.generic_item_tiny_title)
        publisher = view.findViewById(R.id.generic_item_tiny_publisher)
        avatar = view.findViewById(R.id.storyboard_item_publisher_avatar)
        curatedBy = view.findViewById(R.id.storyboard_item_curated_by)
        curatorName = view.findViewById(R.id.storyboard_item_curator_name)
        smallImageContainer = view.findViewById(R.id.generic_item_tiny_small_image_container)
        imageGroup = view.findViewById(R.id.generic_item_tiny_image_group)
        metaBinder = FeedItemMetaBinder(itemView, actionHandler, true, false)
        // The playback binder is handed every bound item in bind, not only audio items.
        playbackBinder = PlaybackItemViewHolder(itemView, actionHandler)
        storyboardIndicatorContainer =
            itemView.findViewById(R.id.generic_item_tiny_storyboard_indicator_container)
        typeIndicatorImage =
            itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
        typeLabel = itemView.findViewById(R.id.package_franchise_carousel_item_type)

        itemView.setOnClickListener { onItemClicked(it) }
        publisher.setOnClickListener { onPublisherClicked(it) }
    }

    fun bind(viewHistoryEntity: ViewHistoryEntity) {
        this.viewHistoryEntity = viewHistoryEntity
        val context = itemView.context
        // Holders are reused, so the colors and visibilities that bindSectionItem changes are
        // reset here before any type-specific binding.
        val textColor = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
        itemView.setBackgroundColor(AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault))
        title.setTextColor(textColor)
        curatorName.setTextColor(textColor)
        storyboardIndicatorContainer.visibility = View.GONE
        curatedBy.visibility = View.GONE
        metaBinder.applyOverlay(false)

        val item = viewHistoryEntity.validItem
        // Items of any other type skip content binding but still reach the playback and meta
        // binders below.
        if (item is Post<*>) {
            bindPostItem(item as Post<FeedItem>)
        } else if (item is SectionItem<*>) {
            bindSectionItem(item as SectionItem<FeedItem>)
        } else if (item is Video<*>) {
            bindCollectionItem(item as Video<FeedItem>)
        }
        playbackBinder.setAudioItem(item)
        metaBinder.bindItem(item, viewHistoryEntity.timeViewedSeconds)
        // Set after the type binders, which change only this view's drawables and colors, not its
        // text.
        curatorName.text = viewHistoryEntity.publisherName
    }

    /**
     * Caches the item for the section and forwards the click to the action handler.
     */
    private fun onItemClicked(v: View) {
        FeedItemCache.putItemForSection(section, viewHistoryEntity.validItem.value)
        actionHandler.onItemClick(viewHistoryEntity.validItem, itemView, "layout")
    }

    private fun onPublisherClicked(v: View) {
        val item = viewHistoryEntity.validItem
        // Section items build a link from their FeedItem, and other items use their author link if
        // they implement AuthorInterface; with no link the tap does nothing.
        val link = if (item is SectionItem<*>) {
            AuthorSectionLinkFactory.createSectionLink(viewHistoryEntity.validItem.value)
        } else if (item is AuthorInfo) {
            (viewHistoryEntity.validItem as AuthorInfo).authorSectionLink
        } else null
        if (link != null) {
            actionHandler.openSectionLink(link)
        }
    }

    private fun bindPostItem(item: Post<FeedItem>) {
        bindItemContent(item.title, item.authorSectionLink, item.value, item.images)
    }

    private fun bindSectionItem(sectionItem: SectionItem<FeedItem>) {
        val context = itemView.context
        // A missing image becomes an empty list, which later hides the thumbnail container.
        val images: List<ValidImage>? = listOfNotNull(sectionItem.image)
        bindItemContent(
                sectionItem.title, sectionItem.authorSectionLink, sectionItem.value, images)
        storyboardIndicatorContainer.visibility = View.VISIBLE
        // The type indicator image starts hidden and is shown only for bundle and magazine feeds.
        typeIndicatorImage.visibility = View.GONE
        // Unknown feed types map to null label text.
        val typeStringId: CharSequence? = when (sectionItem.feedType) {
            "profile" -> context.getText(R.string.section_gateway_type_profile)
            "topic" -> context.getText(R.string.section_gateway_type_topic)
            "bundle" -> {
                typeIndicatorImage.setVisibility(View.VISIBLE)
                context.getText(R.string.profile_metric_packages_singular)
            }
            "magazine" -> {
                typeIndicatorImage.setVisibility(View.VISIBLE)
                context.getText(R.string.section_gateway_type_magazine)
            }
            else -> null
        }
        AndroidUtils.setTextOrHide(typeLabel, typeStringId)
        val section = sectionItem.value.section
        val tileImage = section?.tileImage
        // The tile's color hint is kept unless the item's render hints prefer a neutral
        // background; for example, a hint paired with prefersNeutralBackgroundColor true falls
        // back to the theme background.
        var backgroundColor: Int? = tileImage?.backgroundColorHint
        if (backgroundColor != null) {
            // Use default background color.
            var its = sectionItem.value.itemRenderHints
            if (its != null && its.prefersNeutralBackgroundColor) {
                backgroundColor = null
            }
        }
        // With no usable hint the row uses the theme's default background, the same color that
        // bind set.
        val backgroundColorFinal: Int = backgroundColor ?: AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault)
        itemView.setBackgroundColor(backgroundColorFinal)

        // Use white text on a hinted background color.
        val textColor = if (backgroundColor == null) {
            AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
        } else Color.WHITE
        typeLabel.setTextColor(textColor)
        title.setTextColor(textColor)
        curatorName.setTextColor(textColor)
        curatedBy.setTextColor(textColor)
        curatedBy.visibility = View.VISIBLE
        // The overlay flag is true exactly when the hinted color is used.
        metaBinder.applyOverlay(backgroundColor != null)
    }

    private fun bindCollectionItem(collectionItem: Video<FeedItem>) {
        val images: List<ValidImage>? = listOfNotNull(collectionItem.coverImage)
        bindItemContent(collectionItem.title, collectionItem.authorSectionLink, collectionItem.value, images)
    }

    private fun bindItemContent(
        title: CharSequence?,
        curatorSectionLink: ValidSectionLink?,
        item: FeedItem,
        images: List<ValidImage>?
    ) {
        val context = itemView.context
        this.title.text = title
        // The curator link's image wins and the item's author image is the fallback; with neither,
        // the avatar is hidden.
        var avatarImage: ValidImage?
        avatarImage = curatorSectionLink?.image
        if (avatarImage == null) {
            val image = item.authorImage
            avatarImage = if (image != null) image.toValidImage() else null
        }
        if (avatarImage != null) {
            avatar.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                .load(avatarImage)
                .placeholder(R.drawable.avatar_default)
                .fit()
                .into(avatar)
        } else {
            avatar.visibility = View.GONE
        }
        // Slots are start, top, end, bottom, and 0 means no drawable, so a high quality item gets
        // a bolt at the start and a verified one gets a checkmark at the end.
        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (item.contentQuality == "high") R.drawable.ic_redbolt else 0,
                0,
                if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0,
                0)
        // Null or empty image lists hide the thumbnail container instead of passing an empty list
        // to the image group.
        val mediaItems = images?.map<ValidImage, FLMediaViewGroup.MediaItem> { input -> FLMediaViewGroup.MediaItem.ValidImageItem(input) }
        if (mediaItems != null && mediaItems.isNotEmpty()) {
            smallImageContainer.visibility = View.VISIBLE
            imageGroup.setItems(mediaItems, null, null)
        } else {
            smallImageContainer.visibility = View.GONE
        }
    }
}
