package feed.cards

import app.feed.FeedItem2.ItemSize
import app.feed.FeedItemHolder
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

class ImagePackageItem(
    item: FeedItemHolder<FeedItem>,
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
) : GroupablePackageItem<FeedItemHolder<FeedItem>>(
    viewType = viewTypeFor(resolvedSize),
    item = item,
    isInGroup = isInGroup,
    isFullPage = resolvedSize == ItemSize.FullPage
) {
    val title = item.title
    val sectionLink = item.sectionLink
    val linkUrl = item.linkUrl
    val description = item.description

    companion object Factory {
        fun viewTypeFor(size: ItemSize): FeedHeaderViewType =
            when (size) {
                ItemSize.Small, ItemSize.Medium, ItemSize.Large -> FeedHeaderViewType.ITEM_IMAGE
                ItemSize.FullPage -> FeedHeaderViewType.ITEM_IMAGE_FULL_PAGE
                else -> error("Undefined size not handled!")
            }
    }
}
