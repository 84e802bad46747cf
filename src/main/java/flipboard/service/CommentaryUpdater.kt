/*
 * Applies each commentary item to the cached FeedItem that shares its id. Ids missing from the
 * cache are silently ignored.
 */
package flipboard.service

import androidx.collection.ArrayMap
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import io.reactivex.rxjava3.functions.Consumer
internal class CommentaryUpdater(private val cache: ArrayMap<String, FeedItem>) : Consumer<CommentaryResult.Item<FeedItem>> {
    override fun accept(t: CommentaryResult.Item<FeedItem>) {
        cache[t.id]?.setNewCommentary(t, true)
    }
}
