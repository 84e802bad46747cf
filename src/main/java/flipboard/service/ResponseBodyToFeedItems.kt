/*
 * Rx function that turns an HTTP response body into a stream of feed items by delegating to
 * FeedUpdater.parseFeedItems. The methods apply and toFeedItems return the same result.
 */
package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import okhttp3.ResponseBody

internal object ResponseBodyToFeedItems : Function<ResponseBody, ObservableSource<out FeedItem>> {

    fun toFeedItems(responseBody: ResponseBody): ObservableSource<out FeedItem> {
        return FeedUpdater.parseFeedItems(responseBody)
    }

    override fun apply(responseBody: ResponseBody): ObservableSource<out FeedItem> {
        return toFeedItems(responseBody)
    }
}
