/*
 * Header list item for a franchise group; it exposes the group's title, and its description with
 * each run of line breaks collapsed to one space.
 */
package feed.cards

import flipboard.model.FeedItem
import app.feed.GroupItem

class FranchiseHeaderItem(val franchiseItem: GroupItem<FeedItem>) :
    ListItem(
        FeedHeaderViewType.GROUP_HEADER,
        false, true, false
    ) {

    val title: String? = franchiseItem.title
    val description: String? = franchiseItem.description?.replace("\\R+".toRegex(), " ")

    private val sectionLink = franchiseItem.sectionLink

}
