/*
 * Passes every changed search bar value, unchanged, to the view model's onSearchBarTextChanged
 * handler.
 */
package app.customfeed

internal class SearchBarTextChangedCallback(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(newValue: String) {
        viewModel.onSearchBarTextChanged(newValue)
    }
}
