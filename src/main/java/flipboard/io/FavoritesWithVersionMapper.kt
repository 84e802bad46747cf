/*
 * Turns a favorites record into Section lists through convertFeedSection, which also adds each
 * section to the shared favorites set.
 */
package flipboard.io

import io.reactivex.rxjava3.functions.Function
internal object FavoritesWithVersionMapper : Function<FavoritesWithVersion, FavoritesAndOptOuts> {
    override fun apply(it: FavoritesWithVersion): FavoritesAndOptOuts {
        val userFavorites = it.value?.map { section -> FavoritesManager.convertFeedSection(section) } ?: emptyList()
        val optedOutFavorites = it.optOut?.map { section -> FavoritesManager.convertFeedSection(section) } ?: emptyList()
        // Only user favorites are counted and pinned; opted-out sections get neither.
        FavoritesManager.favoriteCount = userFavorites.size
        userFavorites.forEach { section -> section.isShouldPinToHomeCarousel = true }
        return FavoritesAndOptOuts(userFavorites, optedOutFavorites)
    }
}
