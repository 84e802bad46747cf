/*
 * Sends every edited title string to the view model's onTitleChanged handler.
 */
package app.customfeed

internal class TitleChangedRef(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(title: String) {
        viewModel.onTitleChanged(title)
    }
}
