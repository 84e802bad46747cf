package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import oo.Observable
import oo.ObservableSource
import ro.Function

internal object CommentaryItemFlattener : Function<CommentaryResult<FeedItem>, ObservableSource<out CommentaryResult.Item<FeedItem>>> {
    override fun apply(t: CommentaryResult<FeedItem>): ObservableSource<out CommentaryResult.Item<FeedItem>> {
        return Observable.fromIterable(t.items)
    }
}
