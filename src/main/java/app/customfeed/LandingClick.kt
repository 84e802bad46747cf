/*
 * Returns the view model to the landing setup step when this click handler runs.
 */
package app.customfeed

internal class LandingClick(private val presenter: CustomFeedPresenter) : () -> Unit {
    override fun invoke() {
        presenter.viewModel.onChangeScreen(FeedSetupStep.Landing)
    }
}
