/*
 * List item for the home carousel cover. It holds feed items and a PackageItemInfo copy of them
 * ordered by original image area, largest first: an 80x80 image (6400) comes before a 100x50 one
 * (5000), and items without an image count as 0 and go last. Because the sort is stable, ties keep
 * their input order. The companion check decides which item kinds may appear on a cover.
 */
package feed.cards

import app.feed.AlbumItem
import app.feed.FeedItem2
import app.feed.ImageItem
import app.feed.PlayableItem
import app.feed.Post
import app.feed.SectionItem
import app.feed.StatusItem
import app.feed.Video
import flipboard.model.FeedItem

class HomeCarouselCoverItem(
    override val items: List<FeedItem2<FeedItem>>
) : ListItem(FeedHeaderViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false), PackageItemMarker, FeedItemsProvider, ItemMarker {

    private var selected: Boolean = false

    override fun setSelected(value: Boolean) {
        selected = value
    }

    override fun isSelected(): Boolean = selected

    // Items sorted by image area, largest first
    val sortedItems = items.map { PackageItemInfo(it) }
        .sortedByDescending { it.image?.run { originalWidth * originalHeight } ?: 0 }

    companion object {

        fun isCoverEligible(item: FeedItem2<FeedItem>): Boolean {
            // Only these kinds qualify; any other FeedItem2 subtype makes this return false.
            return item is Post
                || item is PlayableItem
                || item is Video
                || item is AlbumItem
                || item is ImageItem
                || item is StatusItem
                || item is SectionItem
        }
    }
}
