/*
 * Switches the presenter's view model to the add-sources setup step when invoked.
 */
package app.customfeed

internal class AddSourcesClick(private val presenter: CustomFeedPresenter) : () -> Unit {
    override fun invoke() {
        presenter.viewModel.onChangeScreen(FeedSetupStep.AddSources)
    }
}
