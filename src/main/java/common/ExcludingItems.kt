package common

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/** The items that are not on any of the pages [groups]. */
fun Sequence<FeedItem>.excludingItemsIn(groups: List<Group>): Sequence<FeedItem> {
    val placedItems = groups.flatMapTo(HashSet()) { it.items }
    return filter { it !in placedItems }
}
