package flipboard.gui.board

import flipboard.io.FavoritesAndOptOuts
import oo.Observable
import oo.ObservableSource
import ro.Function

class ReplaceWithObservable(
    private val observable: Observable<Unit>
) : Function<FavoritesAndOptOuts, ObservableSource<out Unit>> {
    fun returnSourceObservable(it: FavoritesAndOptOuts): ObservableSource<out Unit> = observable

    override fun apply(favoritesAndOptOuts: FavoritesAndOptOuts): ObservableSource<out Unit> {
        return returnSourceObservable(favoritesAndOptOuts)
    }
}
