/*
 * RxJava flat-map step that ignores the incoming FavoritesAndOptOuts and returns the Observable
 * given at construction, so each input is replaced by that same source.
 */
package flipboard.gui.board

import flipboard.io.FavoritesAndOptOuts
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
class ReplaceWithObservable(
    private val observable: Observable<Unit>
) : Function<FavoritesAndOptOuts, ObservableSource<out Unit>> {
    fun returnSourceObservable(favoritesAndOptOuts: FavoritesAndOptOuts): ObservableSource<out Unit> = observable

    override fun apply(favoritesAndOptOuts: FavoritesAndOptOuts): ObservableSource<out Unit> {
        return returnSourceObservable(favoritesAndOptOuts)
    }
}
