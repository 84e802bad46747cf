/*
 * Copies a server response into the cached form: results, opted-out feed sections (or null) and
 * version.
 */
package flipboard.io

import flipboard.model.flapresponse.FavoritesResponse
import io.reactivex.rxjava3.functions.Function
internal object FavoritesResponseMapper : Function<FavoritesResponse, FavoritesWithVersion> {
    override fun apply(it: FavoritesResponse): FavoritesWithVersion {
        return FavoritesWithVersion(it.results, it.optOut?.feedSections, it.version)
    }
}
