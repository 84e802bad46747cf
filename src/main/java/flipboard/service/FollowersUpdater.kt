/*
 * Copies subscriber counts from a commentary result onto the sections of the target item's
 * children. It returns the same target, mutated in place.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import io.reactivex.rxjava3.functions.Function

internal class FollowersUpdater(private val target: FeedItem) : Function<CommentaryResult<FeedItem>, FeedItem> {

    fun applySubscriberCounts(results: CommentaryResult<FeedItem>): FeedItem {
        // If target.items is null, nothing changes.
        target.items?.forEach { feedItem ->
            val section = feedItem.section
            if (section != null) {
                // Matches a section's socialId against each result's id, and the first match wins.
                val item = results.items.find { feedItem.section?.socialId == it.id }
                // Without a match the section keeps its current followers value, so a missing
                // socialId leaves the count unchanged.
                val subscribersCount = item?.subscribersCount ?: feedItem.section?.followers ?: 0
                section.followers = subscribersCount
            }
        }
        return target
    }

    override fun apply(results: CommentaryResult<FeedItem>): FeedItem {
        return applySubscriberCounts(results)
    }
}
