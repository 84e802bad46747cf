/*
 * Forwards each new search bar string to the view model's text-change handler.
 */
package app.customfeed

internal class SearchBarTextChanged(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(newValue: String) {
        viewModel.onSearchBarTextChanged(newValue)
    }
}
