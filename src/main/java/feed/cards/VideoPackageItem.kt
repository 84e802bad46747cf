/*
 * Builds the display model for a video card from a video feed item, computing its image list,
 * title, quality flag, section link and domain label once at construction. The companion resolves
 * the view type from the requested size before the parent constructor runs.
 */
package feed.cards

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import feed.cards.FeedHeaderViewType
import flipboard.model.FeedItem
import app.feed.FeedItem2
import app.feed.FeedItem2.ItemSize
import app.feed.Video
import app.util.nullIfBlank

class VideoPackageItem(
        item: Video<FeedItem>, size: FeedItem2.ItemSize,
        isInGroup: Boolean
) : GroupablePackageItem<Video<FeedItem>>(
        viewTypeFor(size), item,
        isInGroup, false
) {

    val images: List<ValidImage>?
    val itemTitle: String?
    val highQuality: Boolean
    val sectionLink: ValidSectionLink?
    val domain: String?

    init {
        // Yields null when there is no image or the image is marked noCrop. Otherwise it yields a
        // one-element list.
        images = item.coverImage?.let {
            val image = if (it.noCrop) null else it
            image?.let { listOf(it) }
        }
        itemTitle = item.title
        highQuality = item.label == "high"
        sectionLink = item.primarySectionLink
        // Prefers a non-blank section-link title, then a non-blank slug, and otherwise null.
        domain = sectionLink?.let { it.title?.nullIfBlank() } ?: item.slug?.nullIfBlank()
    }

    companion object ViewTypeResolver {

        /**
         * An Undefined size is first replaced by the default size. Small maps to the small video
         * type, and medium, large and full page all share the medium type.
         */
        private fun viewTypeFor(size: FeedItem2.ItemSize): FeedHeaderViewType {
            val size = if (size != ItemSize.Undefined) size else SectionFeedAdapter.defaultSize
            return when (size) {
                ItemSize.Small -> FeedHeaderViewType.ITEM_VIDEO_SMALL
                ItemSize.Medium, ItemSize.Large, ItemSize.FullPage ->
                    FeedHeaderViewType.ITEM_VIDEO_MEDIUM
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
