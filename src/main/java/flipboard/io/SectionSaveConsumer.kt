package flipboard.io

import flipboard.model.FlapObjectResult
import flipboard.service.Section
import pp.w0_2
import ro.e_2

class SectionSaveConsumer(private val sections: List<Section>) : e_2<FlapObjectResult> {
    override fun accept(response: FlapObjectResult) {
        if (response.success) {
            val favorites = FavoritesManager.getFavorites()
            val favoritesMinusSection = w0_2.m(favorites, sections)
            FavoritesManager.setFavorites(favoritesMinusSection)
        }
    }
}
