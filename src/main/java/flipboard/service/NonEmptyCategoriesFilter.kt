/*
 * Keeps the categories whose searchResultItems is non-null and non-empty. Returns an empty list
 * when the stream itself is null.
 */
package flipboard.service

import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultStream
import io.reactivex.rxjava3.functions.Function
internal object NonEmptyCategoriesFilter : Function<SearchResultStream, List<SearchResultCategory>> {
    override fun apply(searchResultStream: SearchResultStream): List<SearchResultCategory> = searchResultStream.stream?.filter {
        it.searchResultItems != null && it.searchResultItems.isEmpty().not()
    }.orEmpty()
}
