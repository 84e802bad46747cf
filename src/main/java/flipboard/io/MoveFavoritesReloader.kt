package flipboard.io

import flipboard.model.FlapObjectResult
import reactive.Observable
import functions.Function2

internal object MoveFavoritesReloader : Function2<FlapObjectResult, Observable<FavoritesAndOptOuts>> {
    override fun apply(it: FlapObjectResult): Observable<FavoritesAndOptOuts> {
        return FavoritesManager.reloadFavorites()
    }
}
