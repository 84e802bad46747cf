package flipboard.io

import flipboard.model.FlapObjectResult
import oo.o_2
import ro.f_2

object CachedSectionsMapper : f_2<FlapObjectResult, o_2<out FavoritesAndOptOuts>> {
    override fun apply(response: FlapObjectResult): o_2<out FavoritesAndOptOuts> =
            FavoritesManager.reloadFavoritesFrom(FavoritesManager.favoritesCache)
}
