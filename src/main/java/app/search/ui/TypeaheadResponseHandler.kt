/*
 * Handles a typeahead response by posting its result items, with the query, to the analytics event
 * bus. It then switches SearchView2 to the typeahead state.
 */
package app.search.ui

import flipboard.model.flapresponse.SectionSearchResponse
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.rxjava3.functions.Consumer
internal class TypeaheadResponseHandler(
    private val query: String,
    private val searchView: SearchView2,
    private val flag: AtomicReference<Boolean?>
) : Consumer<Any> {
    fun handleResponse(response: SectionSearchResponse) {
        SearchAnalytics.eventBus.post(
            SearchAnalytics.SearchEvent.Results(response.searchResultItems, query)
        )
        searchView.showViewState(SearchView2.SearchViewState.TYPEAHEAD)
        // The flag is shared through an AtomicReference, so other holders see false once a
        // response has been handled.
        flag.set(false)
    }

    override fun accept(response: Any) {
        handleResponse(response as SectionSearchResponse)
    }
}
