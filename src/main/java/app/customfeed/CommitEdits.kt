/*
 * Dismisses the editor through the view model, then clears the search bar text, in that order.
 */
package app.customfeed

internal class CommitEdits(private val presenter: CustomFeedPresenter) : () -> Unit {
    override fun invoke() {
        presenter.viewModel.onEditorDismissed()
        presenter.viewModel.clearSearchBarText()
    }
}
