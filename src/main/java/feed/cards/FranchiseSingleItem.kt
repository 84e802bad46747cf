/*
 * Pairs a franchise with the one gateway item that SingleGatewayItemHolder renders, copying the
 * franchise title at construction.
 */
package feed.cards

import app.feed.FeedItem2
import app.feed.GroupItem
import flipboard.model.FeedItem

class FranchiseSingleItem(franchiseItem: GroupItem<FeedItem>, val gatewayItem: FeedItem2<FeedItem>) :
        GroupablePackageItem<GroupItem<FeedItem>>(
                FeedHeaderViewType.FRANCHISE_SINGLE,
                franchiseItem,
                false) {
    val title: String? = franchiseItem.title
}
