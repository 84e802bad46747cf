/*
 * Flat-maps feed items so that items flagged isDiscoMod are replaced by the stream from
 * FeedUpdater.fetchSocialSections. Every other item is re-emitted unchanged as a one-element
 * stream.
 */
package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object FeedItemResolver : Function<FeedItem, ObservableSource<out FeedItem>> {

    fun resolve(it: FeedItem): ObservableSource<out FeedItem> {
        var observable: Observable<out FeedItem>
        if (it.isDiscoMod) {
            observable = FeedUpdater.fetchSocialSections(it)
        } else {
            // Observable.just keeps ordinary items in a flatMap, so they are not dropped from the
            // stream.
            observable = Observable.just(it)
        }
        return observable
    }

    override fun apply(item: FeedItem): ObservableSource<out FeedItem> {
        return resolve(item)
    }
}
