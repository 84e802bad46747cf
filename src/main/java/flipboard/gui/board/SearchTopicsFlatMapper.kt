package flipboard.gui.board

import flipboard.io.FavoritesManager
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

internal class SearchTopicsFlatMapper(
    private val query: String,
    private val page: CreateBoardPageView)
        : Function<List<SearchResultCategory>, ObservableSource<ArrayList<TopicInfo>>> {
    override fun apply(searchResultCategories: List<SearchResultCategory>): ObservableSource<ArrayList<TopicInfo>> {
        return FavoritesManager.fetchFavorites()
            .map(SearchTopicsMapper(searchResultCategories, query, page))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(BoardsListConsumer(page))
    }
}
