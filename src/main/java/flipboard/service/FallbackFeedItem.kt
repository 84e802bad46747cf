/*
 * Maps any Throwable to the fixed FeedItem given at construction, ignoring the error itself.
 */
package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.functions.Function

internal class FallbackFeedItem(private val target: FeedItem) : Function<Throwable, FeedItem> {

    fun fallback(it: Throwable): FeedItem {
        return target
    }

    override fun apply(error: Throwable): FeedItem {
        return fallback(error)
    }
}
