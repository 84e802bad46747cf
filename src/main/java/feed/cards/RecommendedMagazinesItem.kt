package feed.cards

import app.feed.FranchiseItem
import flipboard.model.FeedItem

/**
 * In-stream Container for a carousel of recommended magazines
 */
class RecommendedMagazinesItem(
    val franchiseItem: FranchiseItem<FeedItem>,
    val sectionItems: List<SectionItem>
) : ListItem(
    viewType = FeedHeaderViewType.RECOMMENDED_MAGAZINES_CARD,
    isFullPageLayout = true,
    allowShowTopDivider = true,
    allowShowBottomDivider = true
)
