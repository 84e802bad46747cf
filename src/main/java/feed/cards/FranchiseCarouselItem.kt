package feed.cards

import app.feed.FeedItem2
import app.feed.FranchiseItem
import flipboard.model.FeedItem

class FranchiseCarouselItem(
    franchiseItem: FranchiseItem<FeedItem>,
    override val items: List<FeedItem2<FeedItem>>,
) : ListItem(
    viewType = FeedHeaderViewType.FRANCHISE_CAROUSEL,
    isFullPageLayout = false,
    allowShowTopDivider = true,
    allowShowBottomDivider = true
), FeedItemsProvider {
    val title = franchiseItem.core.value.customizer?.customizations?.title
    val text = franchiseItem.core.value.customizer?.customizations?.text
}
