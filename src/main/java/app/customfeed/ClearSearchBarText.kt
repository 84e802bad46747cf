/*
 * Clears the view model's search bar text whenever this no-argument callback runs.
 */
package app.customfeed

internal class ClearSearchBarText(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearSearchBarText()
    }
}
