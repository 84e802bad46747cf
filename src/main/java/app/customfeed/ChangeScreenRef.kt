/*
 * Forwards a requested setup step, unchanged, to the view model's screen-change handler.
 */
package app.customfeed

internal class ChangeScreenRef(private val viewModel: CustomFeedViewModel) : (FeedSetupStep) -> Unit {
    override fun invoke(step: FeedSetupStep) {
        viewModel.onChangeScreen(step)
    }
}
