package feed.cards

import app.feed.GroupItem
import flipboard.model.FeedItem

/**
 * In-stream Container for a carousel of recommended topics
 */
class RecommendedTopicsItem(
    val franchiseItem: GroupItem<FeedItem>,
    val sectionItems: List<SectionItem>
) : ListItem(
    viewType = FeedHeaderViewType.RECOMMENDED_TOPICS_CARD,
    isFullPage = true,
    allowShowTopDivider = true,
    allowShowBottomDivider = true
)
