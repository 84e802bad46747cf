/*
 * Ignores the response it is given and replaces it with FavoritesManager's reload of favorites, as
 * an RxJava mapping function.
 */
package flipboard.io

import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
object CachedSectionsMapper : Function<FlapObjectResult<*>, ObservableSource<out FavoritesAndOptOuts>> {
    override fun apply(response: FlapObjectResult<*>): ObservableSource<out FavoritesAndOptOuts> =
            FavoritesManager.reloadFavorites()
}
