/*
 * Pairs a franchise with the one gateway item that SingleGatewayItemHolder renders, copying the
 * franchise title at construction.
 */
package feed.cards

import app.feed.FeedItem2
import app.feed.FranchiseItem
import flipboard.model.FeedItem

class FranchiseSingleItem(franchiseItem: FranchiseItem<FeedItem>, val gatewayItem: FeedItem2<FeedItem>) :
        GroupablePackageItem<FranchiseItem<FeedItem>>(
                FeedHeaderViewType.FRANCHISE_SINGLE,
                franchiseItem,
                false) {
    val title: String? = franchiseItem.title
}
