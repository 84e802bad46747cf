/*
 * On a successful response, removes the given sections from FavoritesManager's favorites; a failed
 * response leaves favorites untouched.
 */
package flipboard.io

import flipboard.model.FlapObjectResult
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
class SectionSaveConsumer(private val sections: List<Section>) : Consumer<FlapObjectResult<*>> {
    override fun accept(response: FlapObjectResult<*>) {
        if (response.success) {
            val favorites = FavoritesManager.favorites
            // Subtracting a set drops every favorite equal to any given section; sections that
            // aren't favorites are ignored.
            val favoritesMinusSection = favorites - sections.toSet()
            FavoritesManager.favorites = favoritesMinusSection
        }
    }
}
