/*
 * Ignores each favorites result and returns the boards given at construction, the same instance on
 * every call.
 */
package flipboard.gui.board

import flipboard.io.FavoritesAndOptOuts
import flipboard.model.flapresponse.RecommendedBoards
import io.reactivex.rxjava3.functions.Function
class BoardsProvider(private val boards: RecommendedBoards) : Function<FavoritesAndOptOuts, RecommendedBoards> {
    /**
     * The argument is unused, so the result does not depend on the favorites.
     */
    override fun apply(favoritesAndOptOuts: FavoritesAndOptOuts): RecommendedBoards = boards
}
