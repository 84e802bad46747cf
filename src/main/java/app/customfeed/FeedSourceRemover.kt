/*
 * Opens the detail view for a tapped feed source through the view model, using the captured
 * Context.
 */
package app.customfeed

import android.content.Context

internal class FeedSourceRemover(private val presenter: CustomFeedPresenter, private val context: Context) : (FeedSource) -> Unit {
    override fun invoke(source: FeedSource) {
        presenter.viewModel.openSourceDetail(context, source)
    }
}
