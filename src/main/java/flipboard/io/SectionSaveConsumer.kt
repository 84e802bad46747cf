package flipboard.io

import flipboard.model.FlapObjectResult
import flipboard.service.Section
import pp.w0_2
import io.reactivex.rxjava3.functions.Consumer
class SectionSaveConsumer(private val sections: List<Section>) : Consumer<FlapObjectResult> {
    override fun accept(response: FlapObjectResult) {
        if (response.success) {
            val favorites = FavoritesManager.getFavorites()
            val favoritesMinusSection = w0_2.m(favorites, sections)
            FavoritesManager.setFavorites(favoritesMinusSection)
        }
    }
}
