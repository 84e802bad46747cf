/*
 * Card model for a section shown as a storyboard package, copying the display fields it needs from
 * the section item when it is built.
 */
package feed.cards

import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import app.ads2.formatHashPrefix

class SectionStoryboardPackage(
        item: app.feed.SectionItem<FeedItem>,
        isInGroup: Boolean
) : GroupablePackageItem<app.feed.SectionItem<FeedItem>>(FeedHeaderViewType.ITEM_SECTION_STORYBOARD, item, isInGroup, false) {
    val validImage = item.image
    val title = if (item.feedType == "topic") item.title.formatHashPrefix() else item.title
    val subtitle: String = item.authorName
    val thumbnail: ValidImage? = item.authorImage
    val sectionTileImage = item.value.section?.tileImage
    /**
     * Uses the item's own value when it refers to no other item.
     */
    val referredItem: FeedItem = item.value.refersTo ?: item.value
}
