/*
 * Lets a component hand out its current list of wrapped feed items.
 */
package feed.cards

import app.feed.FeedItem2
import flipboard.model.FeedItem

interface FeedItemsProvider {
    val items: List<FeedItem2<FeedItem>>
}
