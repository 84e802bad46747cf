/*
 * Passes a commentary result only when its items list has at least one entry.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import io.reactivex.rxjava3.functions.Predicate
internal object CommentaryNonEmptyFilter : Predicate<CommentaryResult<FeedItem>> {
    override fun test(t: CommentaryResult<FeedItem>): Boolean = t.items.isEmpty().not()
}
