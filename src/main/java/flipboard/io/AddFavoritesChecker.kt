/*
 * Checks each add-favorites response. On failure it caches any favorites and version the server
 * returned, then throws so the stream errors and no reload runs.
 */
package flipboard.io

import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.service.UserStateException
import io.reactivex.rxjava3.functions.Consumer
internal object AddFavoritesChecker : Consumer<AddFavoritesResponse> {
    override fun accept(it: AddFavoritesResponse) {
        if (!it.success) {
            val favoritesResponse = it.favorites
            if (favoritesResponse != null) {
                userDataCache.put("favorites", FavoritesWithVersion(favoritesResponse.results, favoritesResponse.optOut?.feedSections, favoritesResponse.version))
                FavoritesManager.saveVersion(favoritesResponse.version)
            }
            // A maxReached response raises UserStateException rather than IllegalStateException,
            // so callers can tell the carousel-limit case apart.
            throw (if (it.maxReached) UserStateException("Add favorites failed. Home Carousel limit reached!") else IllegalStateException("Add favorites failed."))
        }
    }
}
