/*
 * Turns a section cover into a condensed feed header entry.
 */
package feed.cards

import app.feed.SelreDexItem
import flipboard.model.FeedItem

class HeaderPackageItem(coverItem: SelreDexItem<FeedItem>, val showAuthorFollowButton: Boolean)
    : CoverPackageItem(FeedHeaderViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    /**
     * True for any non-null verifiedType, whatever its value.
     */
    val authorVerified: Boolean = coverItem.value?.verifiedType != null
}
