/*
 * Builds the display model for a post-style card from a post, playable, video or item-group feed
 * item. Default constructor arguments run first: they pick the images, then resolve the final size
 * from the first image and the parent's dimensions. That resolved size sets the view type and the
 * full-page flag passed to the parent. The init block fills the title, excerpt, section link and
 * domain, and it throws for any other item type. Selection state is kept locally and starts
 * unselected.
 */
package feed.cards

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import feed.cards.FeedHeaderViewType
import flipboard.model.FeedItem
import app.feed.FeedItem2
import app.feed.FeedItem2.ItemSize
import app.feed.AlbumItem
import app.feed.PlayableItem
import app.feed.Post
import app.feed.Video
import app.util.nullIfBlank
import app.util.nullIfEmpty

/**
 * Default arguments are evaluated left to right, so resolvedSize can use the images already
 * chosen.
 */
class PostPackageItem(
        item: FeedItem2<FeedItem>, size: FeedItem2.ItemSize,
        number: Int?, isInGroup: Boolean,
        parentWidth: Int, parentHeight: Int,
        images: List<ValidImage>? = findImages(item),
        resolvedSize: ItemSize = resolveSize(
            item, images?.firstOrNull(), size, parentWidth, parentHeight
        )
) : GroupablePackageItem<FeedItem2<FeedItem>>(
        sizeToType(resolvedSize), item, isInGroup,
        resolvedSize == ItemSize.FullPage
) {

    /** Shown before the title when set. */
    val number: Int?
    val images: List<ValidImage>?
    val subtitle: String?
    val byline: String?
    val highQuality: Boolean
    val sectionLink: ValidSectionLink?
    val domain: String?
    private var selectedState = false

    init {
        this.number = number
        this.images = images

        // For a playable item, artist "A" and title "B" become "A - B".
        subtitle = when (item) {
            is Post -> item.title
            is PlayableItem -> listOf(item.artist, item.title).joinToString(" - ")
            is Video -> item.title
            is AlbumItem -> item.title
            else -> {
                val className = PostPackageItem::class.java.simpleName
                throw IllegalStateException("Invalid item type for $className")
            }
        }
        byline = when (item) {
            is Post -> item.excerpt
            is PlayableItem -> item.description
            is Video -> null
            is AlbumItem -> item.description
            else -> throw IllegalStateException("Invalid item type for ${PostPackageItem::class.java.simpleName}")
        }
        // Only the exact label "high" sets the flag, which the view holder turns into a bolt icon.
        highQuality = item.label == "high"
        sectionLink = when (item) {
            is Post -> item.primarySectionLink
            is PlayableItem -> item.primarySectionLink
            is Video -> item.primarySectionLink
            is AlbumItem -> item.primarySectionLink
            else -> {
                val className = PostPackageItem::class.java.simpleName
                throw IllegalStateException("Invalid item type for $className")
            }
        }
        // Falls back from a non-blank section-link title to a non-blank slug, and otherwise yields
        // null.
        domain = sectionLink?.let { it.title?.nullIfBlank() } ?: item.slug?.nullIfBlank()
    }

    override fun setSelected(selected: Boolean) {
        this.selectedState = selected
    }

    override fun isSelected(): Boolean {
        return selectedState
    }

    companion object PostItemHelper {

        /**
         * Undefined and any other unlisted size throw, so callers must pass a resolved size.
         */
        fun sizeToType(size: FeedItem2.ItemSize): FeedHeaderViewType {
            return when (size) {
                ItemSize.Small -> FeedHeaderViewType.ITEM_POST_SMALL
                ItemSize.Medium -> FeedHeaderViewType.ITEM_POST_MEDIUM
                ItemSize.Large -> FeedHeaderViewType.ITEM_POST_LARGE
                ItemSize.FullPage -> FeedHeaderViewType.ITEM_POST_FULL_PAGE
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }

        /**
         * Posts and item groups keep at most their first three images, and a post's empty list
         * passes through nullIfEmpty. Videos drop images marked noCrop.
         */
        private fun findImages(item: FeedItem2<FeedItem>): List<ValidImage>? {
            return when (item) {
                is Post -> item.images?.take(3)?.nullIfEmpty()
                is PlayableItem -> item.artworkUrl?.let { listOf(it) }
                is Video -> item.coverImage?.let { image ->
                    val image = if (image.noCrop) null else image
                    image?.let { listOf(it) }
                }
                is AlbumItem -> item.images.take(3)
                else -> {
                    val className = PostPackageItem::class.java.simpleName
                    throw IllegalStateException("Invalid item type for $className")
                }
            }
        }
    }
}
