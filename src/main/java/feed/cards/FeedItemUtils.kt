/*
 * Counts, visits and flattens the feed items held by list entries, and resolves an undefined card
 * size from the item's image and the space available.
 */
package feed.cards

import app.ads2.FullBleedChecker
import app.feed.FeedItem2
import app.feed.FeedItem2.ItemSize
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * Providers count each item, a groupable package counts as one, and any other entry counts as
 * zero.
 */
fun ListItem.itemCount() =
        when (this) {
            is FeedItemsProvider -> items.size
            is GroupablePackageItem<*> -> 1
            else -> 0
        }

fun Collection<ListItem>.totalItemCount() = this.sumBy { it.itemCount() }

fun ListItem.forEachValidItem(index: Int, action: (FeedItem2<FeedItem>) -> Unit) {
    if (this is FeedItemsProvider) {
        // Only providers skip the first index items; groupable packages and ad cards ignore the
        // index, and an ad item with no valid form passes nothing.
        items.drop(index).forEach { action(it) }
    } else if (this is GroupablePackageItem<*>){
        action(item as FeedItem2<FeedItem>)
    } else if (this is AdStoryboardCard) {
        item.toValidItem()?.let {
            action(it)
        }
    }
}

fun resolveSize(item: FeedItem2<FeedItem>, image: ValidImage?, itemSize: ItemSize, maxWidth: Int, maxHeight: Int): ItemSize =
        when (itemSize) {
            // Only Undefined is resolved, to FullPage for full-bleed content or else the adapter
            // default.
            ItemSize.Undefined -> if (FullBleedChecker.isFullBleed(item, image, maxWidth, maxHeight)) ItemSize.FullPage else SectionFeedAdapter.defaultSize
            else -> itemSize
        }

fun Collection<ListItem>.flattenFeedItems(): List<FeedItem> =
        this.flatMap {
            if (it is FeedItemsProvider) {
                // Cover packages and franchise carousels also add items here; unmatched entries
                // add none.
                it.items.map { feedItem -> feedItem.value }
            } else if (it is GroupablePackageItem<*>) {
                listOf<FeedItem>(it.item.value)
            } else if (it is CoverPackageItem) {
                listOf((it.coverItem.value))
            } else if (it is FranchiseCarouselItem) {
                it.items.map { card -> card.value }
            } else emptyList<FeedItem>()
        }
