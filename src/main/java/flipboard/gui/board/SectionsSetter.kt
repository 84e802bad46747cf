/*
 * Stores the userFavorites of each favorites result into the AtomicReference passed in, so any
 * holder of that reference can read the latest list.
 */
package flipboard.gui.board

import flipboard.io.FavoritesAndOptOuts
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.rxjava3.functions.Consumer
class SectionsSetter(private val sections: AtomicReference<List<Section>?>) : Consumer<FavoritesAndOptOuts> {

    private operator fun invoke(favoritesAndOptOuts: FavoritesAndOptOuts) {
        // set overwrites without comparing, so after repeated emissions only the last list
        // remains.
        sections.set(favoritesAndOptOuts.userFavorites)
    }

    override fun accept(t: FavoritesAndOptOuts) {
        invoke(t)
    }
}
