package feed.cards

/**
 * Base class for items that can be added into the feed list.
 *
 * @param viewType view type of this item
 * @param isFullPage this item should be laid out to fill the pane
 * @param allowShowTopDivider this item supports adding a divider above it
 * @param allowShowBottomDivider this item supports adding a divider below it
 */
sealed class ListItem(
    val viewType: FeedHeaderViewType,
    val isFullPage: Boolean,
    val allowShowTopDivider: Boolean,
    val allowShowBottomDivider: Boolean,
)
