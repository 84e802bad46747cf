/*
 * Signals the view model that title entry is finished when invoked.
 */
package app.customfeed

internal class TitleEnteredRef(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onTitleEntered()
    }
}
