/*
 * Switches the view model to the review-filters step, then clears the search bar text.
 */
package app.customfeed

internal class ReviewFiltersClick(private val presenter: CustomFeedPresenter) : () -> Unit {
    override fun invoke() {
        presenter.viewModel.onChangeScreen(FeedSetupStep.ReviewFilters)
        presenter.viewModel.clearSearchBarText()
    }
}
