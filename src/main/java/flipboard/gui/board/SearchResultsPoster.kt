/*
 * Receives TopicInfo search results and posts them to the presenter's content view, where the
 * topic picker shows them on the UI thread.
 */
package flipboard.gui.board

import flipboard.core.R
import flipboard.model.TopicInfo
import io.reactivex.rxjava3.functions.Consumer
class SearchResultsPoster(
    private val presenter: BoardCustomizePresenter
) : Consumer<List<TopicInfo>> {
    override fun accept(searchResults: List<TopicInfo>) {
        postSearchResults(searchResults)
    }

    fun postSearchResults(searchResults: List<TopicInfo>) {
        presenter.contentView.post {
            showSearchResults(presenter, searchResults)
        }
    }

    private fun showSearchResults(presenter: BoardCustomizePresenter, searchResults: List<TopicInfo>) {
        // A magazines tab label is passed only for cover-stories sections; otherwise null is
        // passed in its place.
        presenter.topicPicker.showSearchResults(
            searchResults,
            presenter.activity.getString(R.string.search_topics_tab),
            if (presenter.section.isCoverStoriesFeed) presenter.activity.getString(R.string.search_magazines_tab) else null
        )
    }
}
