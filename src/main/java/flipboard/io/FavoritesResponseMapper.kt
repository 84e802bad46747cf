package flipboard.io

import flipboard.model.flapresponse.FavoritesResponse
import functions.Function2

internal object FavoritesResponseMapper : Function2<FavoritesResponse, FavoritesWithVersion> {
    override fun apply(it: FavoritesResponse): FavoritesWithVersion {
        return FavoritesWithVersion(it.results, it.optOut?.feedSections, it.version)
    }
}
