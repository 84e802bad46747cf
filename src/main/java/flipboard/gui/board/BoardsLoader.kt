package flipboard.gui.board

import flipboard.io.FavoritesManager
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
// Loads the user's favorites, stores them in the shared reference and then passes the boards on
class BoardsLoader(private val sections: AtomicReference<List<Section>?>) : Function<RecommendedBoards, ObservableSource<out RecommendedBoards>> {
    override fun apply(bodyResponse: RecommendedBoards): ObservableSource<out RecommendedBoards> = FavoritesManager
            .fetchFavorites()
            .doOnNext(SectionsSetter(sections))
            .map(BoardsProvider(bodyResponse))
}
