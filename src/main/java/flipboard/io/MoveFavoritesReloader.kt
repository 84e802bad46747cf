/*
 * Ignores the move result and reloads favorites, dropping the cached list so the server's new
 * order is fetched.
 */
package flipboard.io

import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
internal object MoveFavoritesReloader : Function<FlapObjectResult<*>, Observable<FavoritesAndOptOuts>> {
    override fun apply(it: FlapObjectResult<*>): Observable<FavoritesAndOptOuts> {
        return FavoritesManager.reloadFavorites()
    }
}
