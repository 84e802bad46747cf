/*
 * Maps a source checkbox change to the view model: checked adds the feed source and unchecked
 * removes it.
 */
package app.customfeed

internal class SourceFilterToggle(private val presenter: CustomFeedPresenter) : (FeedSource, Boolean) -> Unit {
    override fun invoke(source: FeedSource, isChecked: Boolean) {
        if (isChecked) {
            presenter.viewModel.addFeedSource(source)
        } else {
            presenter.viewModel.removeFeedSource(source)
        }
    }
}
