package feed.cards

import flipboard.model.FeedItem
import app.feed.FranchiseItem

class FranchiseHeaderItem(val franchiseItem: FranchiseItem<FeedItem>) :
    ListItem(
        ListItemTypeGroup.ViewTypes.FeedHeaderViewType.GROUP_HEADER,
        isMainList = false, isRemovable = true, isSubSection = false
    ) {

    val title: String = franchiseItem.title
    val description: String? = franchiseItem.description?.replace("\\R+".toRegex(), " ")

    private val sectionLink = franchiseItem.sectionLink

}
