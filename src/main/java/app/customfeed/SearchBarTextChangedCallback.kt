package app.customfeed

internal class SearchBarTextChangedCallback(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.onSearchBarTextChanged(it)
    }
}
