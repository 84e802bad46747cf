/*
 * Receives search result categories from an Rx stream and hands them, with the elapsed time since
 * startTime, to SearchView2. It then switches the view to the results state.
 */
package app.search.ui

import flipboard.model.SearchResultCategory
import io.reactivex.rxjava3.functions.Consumer
internal class SearchCategoriesConsumer(
    private val startTime: Long,
    private val searchView: SearchView2,
    private val query: String,
    private val source: String
) : Consumer<Any> {
    fun handleCategories(categories: List<SearchResultCategory>) {
        val timeTaken = System.currentTimeMillis() - startTime
        // timeTaken is in milliseconds, e.g. startTime 1000 and a current time of 1350 give 350.
        searchView.applySearchResults(query, searchView.submittedQuery, timeTaken, source, categories)
        searchView.showViewState(SearchView2.SearchViewState.SEARCH_RESULTS)
    }

    override fun accept(categories: Any) {
        // The cast is unchecked, so a non-list value fails here, but element types are not
        // checked.
        @Suppress("UNCHECKED_CAST")
        handleCategories(categories as List<SearchResultCategory>)
    }
}
