/*
 * When a server favorites response has a result list, it caches the list, opt-outs and version. It
 * then runs fetchFavorites and publishes the mapped output as a Loaded event.
 */
package flipboard.io

import flipboard.model.flapresponse.FavoritesResponse
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
internal object FavoritesResponseHandler : Consumer<FavoritesResponse> {
    object LoadedPublisher : Consumer<FavoritesAndOptOuts> {
        override fun accept(it: FavoritesAndOptOuts) {
            FavoritesManager.eventSubject.emit(FavoritesManager.FavoritesEvent.Loaded(it))
        }
    }

    override fun accept(it: FavoritesResponse) {
        if (it.results != null) {
            userDataCache.put("favorites", FavoritesWithVersion(it.results, it.optOut?.feedSections, it.version))
            FavoritesManager.saveVersion(it.version)
            // The cache was just written at the stored version, so fetchFavorites takes the cache
            // path and emits nothing itself.
            FavoritesManager.fetchFavorites().doOnNext(LoadedPublisher).subscribe(DisposableObserver())
        }
    }
}
