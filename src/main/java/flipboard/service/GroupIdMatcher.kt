/*
 * Predicate matching sidebar groups whose groupId equals the captured feed item's groupId.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup

internal class GroupIdMatcher(private val item: FeedItem) :
    (SidebarGroup) -> Boolean {

    override fun invoke(it: SidebarGroup): Boolean {
        return it.groupId == item.groupId
    }
}
