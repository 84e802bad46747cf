/*
 * Keeps only the categories whose category equals the topic or magazine feed type constant of
 * SearchResultItem. Unlike the other category filters, it does not look at the item lists.
 */
package flipboard.service

import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import io.reactivex.rxjava3.functions.Function
internal object TopicAndMagazineFilter : Function<SearchResultStream, List<SearchResultCategory>> {
    override fun apply(searchResultStream: SearchResultStream): List<SearchResultCategory> = searchResultStream.stream
        .filter {
            it.category == SearchResultItem.FEED_TYPE_TOPIC || it.category == SearchResultItem.FEED_TYPE_MAGAZINE
        }
}
