/*
 * Keeps the search-result categories whose item list is neither null nor empty. A null stream
 * gives an empty list rather than null.
 */
package flipboard.service

import app.util.isNotNullOrEmpty
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultStream
import io.reactivex.rxjava3.functions.Function
internal object CategoriesWithItemsFilter : Function<SearchResultStream, List<SearchResultCategory>> {
    override fun apply(searchResultStream: SearchResultStream): List<SearchResultCategory> = searchResultStream.stream
        ?.filter {
            it.searchResultItems.isNotNullOrEmpty()
        }
        .orEmpty()
}
