/*
 * Clears the view model's search bar text each time this callback is invoked.
 */
package app.customfeed

internal class ClearSearchBarTextCallback(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearSearchBarText()
    }
}
