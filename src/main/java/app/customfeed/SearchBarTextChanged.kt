package app.customfeed

internal class SearchBarTextChanged(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.onSearchBarTextChanged(it)
    }
}
