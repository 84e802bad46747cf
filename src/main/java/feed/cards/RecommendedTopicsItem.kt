package feed.cards

import app.feed.FranchiseItem
import flipboard.model.FeedItem

/**
 * In-stream Container for a carousel of recommended topics
 */
class RecommendedTopicsItem(
    val franchiseItem: FranchiseItem<FeedItem>,
    private val sectionItems: List<SectionItem>
) : ListItem(
    viewType = FeedHeaderViewType.RECOMMENDED_TOPICS_CARD,
    isFullPageLayout = true,
    allowShowTopDivider = true,
    allowShowBottomDivider = true
)
