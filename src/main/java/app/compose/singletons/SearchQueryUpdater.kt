/*
 * Passes each search query string, unchanged, to MagazinePickerViewModel.updateSearch; it
 * keeps no state and does no filtering itself.
 */
package app.compose.singletons

import app.compose.singletons.MagazinePickerViewModel

internal class SearchQueryUpdater(private val viewModel: MagazinePickerViewModel) : Function1<String, Unit> {
    fun forwardSearchQuery(query: String) {
        viewModel.updateSearch(query)
    }

    override fun invoke(query: String) = forwardSearchQuery(query)
}
