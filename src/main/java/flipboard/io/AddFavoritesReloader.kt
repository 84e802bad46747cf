/*
 * Ignores the add response and returns reloadFavorites, which drops the cached list and fetches
 * favorites again.
 */
package flipboard.io

import flipboard.model.flapresponse.AddFavoritesResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
internal object AddFavoritesReloader : Function<AddFavoritesResponse, Observable<FavoritesAndOptOuts>> {
    override fun apply(it: AddFavoritesResponse): Observable<FavoritesAndOptOuts> {
        return FavoritesManager.reloadFavorites()
    }
}
