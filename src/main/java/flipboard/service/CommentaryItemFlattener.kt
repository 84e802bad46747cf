/*
 * Turns one commentary result into an Observable that emits each of its items in list order, for
 * use with flatMap. An empty item list completes without emitting anything.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
internal object CommentaryItemFlattener : Function<CommentaryResult<FeedItem>, ObservableSource<out CommentaryResult.Item<FeedItem>>> {
    override fun apply(t: CommentaryResult<FeedItem>): ObservableSource<out CommentaryResult.Item<FeedItem>> {
        return Observable.fromIterable(t.items)
    }
}
