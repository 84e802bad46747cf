/*
 * Tells the view model the set-filter step is complete when invoked.
 */
package app.customfeed

internal class SetFilterComplete(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onSetFilterComplete()
    }
}
