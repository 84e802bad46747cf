/*
 * See-more row tied to a franchise item: wide, unmirrored and swipe-covering, never selected and
 * always expandable.
 */
package feed.cards

import app.feed.FranchiseItem
import flipboard.model.FeedItem

class SeeMoreItem(val franchiseItem: FranchiseItem<FeedItem>)
    : ListItem(SectionFeedAdapter.Companion.ViewType.SEE_MORE, mirrored = false, wideUI = true, fullSwipeCover = true), Selectable, Selectable2 {
    override val isSelected: Boolean = false
    override val isExpandable: Boolean = true
}
