/*
 * Passes only Loaded events whose user favorites include a board feed with no root topic. Those
 * events drive FavoritesManager's delayed boards refresh.
 */
package flipboard.io

import io.reactivex.rxjava3.functions.Predicate
internal object UnrootedFeedPredicate : Predicate<FavoritesManager.FavoritesEvent> {
    override fun test(it: FavoritesManager.FavoritesEvent): Boolean {
        return if (it is FavoritesManager.FavoritesEvent.Loaded) {
            it.favoritesAndOptOuts.userFavorites.any { section ->
                section.isBoardFeed && section.meta.rootTopic == null
            }
        } else {
            false
        }
    }
}
