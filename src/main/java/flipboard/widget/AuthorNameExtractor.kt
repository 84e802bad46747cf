/*
 * Yields the primary item's trimmed author display name, or null when absent.
 */
package flipboard.widget

import flipboard.model.FeedItem

object AuthorNameExtractor : (FeedItem) -> String? {
    override fun invoke(feedItem: FeedItem): String? {
        return feedItem.primaryItem.authorDisplayName?.trim()
    }
}
