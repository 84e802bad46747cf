package feed.cards

import app.feed.GroupItem
import flipboard.model.FeedItem

/**
 * In-stream Container for a carousel of recommended magazines
 */
class RecommendedMagazinesItem(
    val franchiseItem: GroupItem<FeedItem>,
    val sectionItems: List<SectionItem>
) : ListItem(
    viewType = FeedHeaderViewType.RECOMMENDED_MAGAZINES_CARD,
    isFullPage = true,
    allowShowTopDivider = true,
    allowShowBottomDivider = true
)
