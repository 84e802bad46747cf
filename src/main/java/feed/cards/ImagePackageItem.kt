/*
 * Builds an image package list item whose view type and full-page flag both follow one size,
 * resolved from the item, its image and the parent width and height.
 */
package feed.cards

import app.feed.FeedItem2.ItemSize
import app.feed.ImageItem
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

class ImagePackageItem(
    item: ImageItem<FeedItem>,
    size: ItemSize,
    isInGroup: Boolean,
    parentWidth: Int,
    parentHeight: Int,
    val image: ValidImage = item.image,
    resolvedSize: ItemSize =
        resolveSize(
            item = item,
            image = image,
            itemSize = size,
            maxWidth = parentWidth,
            maxHeight = parentHeight
        )
) : GroupablePackageItem<ImageItem<FeedItem>>(
    viewType = viewTypeFor(resolvedSize),
    item = item,
    isInGroup = isInGroup,
    isFullPage = resolvedSize == ItemSize.FullPage
) {
    val title = item.title
    val sectionLink = item.authorSectionLink
    val linkUrl = item.sourceUrl
    /**
     * Null when the item has no value.
     */
    val description = item.value?.strippedExcerptText

    companion object Factory {
        /**
         * Small, Medium and Large share ITEM_IMAGE, FullPage maps to ITEM_IMAGE_FULL_PAGE, and any
         * other size fails through error with an IllegalStateException.
         */
        fun viewTypeFor(size: ItemSize): FeedHeaderViewType =
            when (size) {
                ItemSize.Small, ItemSize.Medium, ItemSize.Large -> FeedHeaderViewType.ITEM_IMAGE
                ItemSize.FullPage -> FeedHeaderViewType.ITEM_IMAGE_FULL_PAGE
                else -> error("Undefined size not handled!")
            }
    }
}
