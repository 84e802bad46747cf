/*
 * Magazine feed-header cover item that carries whether the section cover image should be
 * suppressed.
 */
package feed.cards

import flipboard.model.FeedItem
import app.feed.SelreDexItem

class MagazineCoverItem(
    coverItem: SelreDexItem<FeedItem>,
    val shouldSuppressMagazineSelreDexImage: Boolean
) : CoverPackageItem(FeedHeaderViewType.FEED_HEADER_MAGAZINE, coverItem)
