package flipboard.io

import functions.Function2

internal object FavoritesWithVersionMapper : Function2<FavoritesWithVersion, FavoritesAndOptOuts> {
    override fun apply(it: FavoritesWithVersion): FavoritesAndOptOuts {
        val userFavorites = it.value?.map { section -> FavoritesManager.convertFeedSection(section) } ?: emptyList()
        val optedOutFavorites = it.optOut?.map { section -> FavoritesManager.convertFeedSection(section) } ?: emptyList()
        FavoritesManager.favoriteCount = userFavorites.size
        userFavorites.forEach { section -> section.isShouldPinToHomeCarousel = true }
        return FavoritesAndOptOuts(userFavorites, optedOutFavorites)
    }
}
