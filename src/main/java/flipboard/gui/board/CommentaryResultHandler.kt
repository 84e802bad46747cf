/*
 * Turns a commentary response into recommendation lists for the topic picker. Each topic and
 * magazine section is wrapped in a TopicInfo, and follower metrics from the response are copied
 * onto matching magazines. The finished lists are posted to the presenter's content view, so the
 * picker group is added on the UI thread.
 */
package flipboard.gui.board

import flipboard.core.R
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.TopicInfo
import ads.TopicsMagazinesGroup

class CommentaryResultHandler(
    private val topics: List<FeedSection>,
    private val magazines: List<FeedSection>,
    private val presenter: BoardCustomizePresenter
) : Function1<CommentaryResult<FeedItem>, Unit> {
    override fun invoke(result: CommentaryResult<FeedItem>) {
        applyCommentaryResult(result)
    }

    fun applyCommentaryResult(result: CommentaryResult<FeedItem>) {
        val topicRecommendations = topics.map { TopicInfo(it) }
        val magazineRecommendations = magazines.map { TopicInfo(it) }
        for (item in result.items) {
            // Takes the value of the first metric typed "follower". Missing metrics or no such
            // entry yield an empty string, which still overwrites the magazine's field.
            val followerFormatted = item.profileMetrics
                ?.let { metrics -> metrics.find { it.type == "follower" }?.value }
                .orEmpty()
            // Only the first magazine whose socialId equals the item id is updated. Items with no
            // match are skipped.
            magazineRecommendations
                .find { it.socialId == item.id }
                ?.followersFormatted = followerFormatted
        }
        presenter.contentView.post {
            showRecommendations(presenter, topicRecommendations, magazineRecommendations)
        }
    }

    private fun showRecommendations(presenter: BoardCustomizePresenter, topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        // Topics fill the group's items and magazines fill its magazines, under the two
        // recommended-for-you headings.
        val magazinesGroup = TopicsMagazinesGroup(
            presenter.activity.getString(R.string.topics_recommended_for_you),
            presenter.activity.getString(R.string.magazines_recommended_for_you),
            items = topics.toMutableList(),
            magazines = magazines.toMutableList()
        )
        presenter.topicPicker.addTopicPickerGroup(magazinesGroup)
    }
}
