/*
 * See-more row tied to a franchise item: wide, unmirrored and swipe-covering, never selected and
 * always expandable.
 */
package feed.cards

import app.feed.GroupItem
import flipboard.model.FeedItem

class SeeMoreItem(val franchiseItem: GroupItem<FeedItem>)
    : ListItem(SectionFeedAdapter.Companion.ViewType.SEE_MORE, false, true, true), Selectable, Selectable2 {
    override fun setSelected(value: Boolean) {}
    override fun isSelected(): Boolean = false
    override fun isInGroup(): Boolean = true
}
