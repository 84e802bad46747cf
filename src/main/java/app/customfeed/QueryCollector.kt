/*
 * Forwards non-blank search strings from a flow to the view model and drops blank or
 * whitespace-only ones.
 */
package app.customfeed

import kotlinx.coroutines.flow.FlowCollector

internal class QueryCollector(private val viewModel: CustomFeedViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (!value.isBlank()) {
            viewModel.onSearchQueryChanged(value)
        }
    }
}
