package flipboard.io

import flipboard.model.flapresponse.AddFavoritesResponse
import reactive.Observable
import functions.Function2

internal object AddFavoritesReloader : Function2<AddFavoritesResponse, Observable<FavoritesAndOptOuts>> {
    override fun apply(it: AddFavoritesResponse): Observable<FavoritesAndOptOuts> {
        return FavoritesManager.reloadFavorites()
    }
}
