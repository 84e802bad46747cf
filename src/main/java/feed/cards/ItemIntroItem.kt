/*
 * Adapts a status item into a standalone ITEM_INTRO entry, copying its fields once at
 * construction.
 */
package feed.cards

import app.feed.StatusItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

class ItemIntroItem(item: StatusItem<FeedItem>) :
    GroupablePackageItem<StatusItem<FeedItem>>(
        FeedHeaderViewType.ITEM_INTRO,
        item,
        isInGroup = false
    ) {
    val title: String? = item.text
    val sectionTitle: String? = item.authorSectionLink?.title
    /**
     * sectionId is read from the link's description. All three section fields are null when the
     * item has no authorSectionLink.
     */
    val sectionId: String? = item.authorSectionLink?.description
    val sectionLink: ValidSectionLink? = item.authorSectionLink
}
