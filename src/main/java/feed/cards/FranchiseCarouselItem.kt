/*
 * Exposes a franchise group's feed items as a carousel list item that allows both dividers.
 */
package feed.cards

import app.feed.FeedItem2
import app.feed.GroupItem
import flipboard.model.FeedItem

class FranchiseCarouselItem(
    franchiseItem: GroupItem<FeedItem>,
    override val items: List<FeedItem2<FeedItem>>,
) : ListItem(
    viewType = FeedHeaderViewType.FRANCHISE_CAROUSEL,
    isFullPage = false,
    allowShowTopDivider = true,
    allowShowBottomDivider = true
), FeedItemsProvider {
    /**
     * Title and text are each null when the group has no customizer or no customizations.
     */
    val title = franchiseItem.core.value.customizer?.customizations?.title
    val text = franchiseItem.core.value.customizer?.customizations?.text
}
