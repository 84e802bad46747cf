/*
 * Passes a chosen RSS feed URL straight to the view model's selection handler.
 */
package app.customfeed

internal class AddRssFeedSelected(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(rssFeedUrl: String) {
        viewModel.onAddRssFeedSelected(rssFeedUrl)
    }
}
