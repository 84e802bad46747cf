/*
 * Adds each received topic group to the presenter's topic picker, leaving the board's own remoteid
 * out of its items. While the section is refreshing, preselected subsections are marked selected
 * and appended to originalTopics before the picker is redrawn.
 */
package flipboard.gui.board

import flipboard.core.R
import flipboard.model.flapresponse.TopicGroup
import java.util.concurrent.atomic.AtomicReference
import ads.TopicsMagazinesGroup
import io.reactivex.rxjava3.functions.Consumer
class TopicGroupConsumer(
    private val presenter: BoardCustomizePresenter,
    private val singleGroup: AtomicReference<Boolean?>
) : Consumer<TopicGroup> {
    override fun accept(topicGroup: TopicGroup) {
        showTopicGroup(topicGroup)
    }

    fun showTopicGroup(topicGroup: TopicGroup) {
        val defaultTitle = presenter.contentView.context.getString(R.string.what_else_do_you_like_about_title, presenter.sectionTitle)
        // With exactly one group, the default title is always used. When the flag is null or
        // false, the group's own title wins if present.
        val string = if (singleGroup.get() == true) {
            defaultTitle
        } else {
            topicGroup.title ?: defaultTitle
        }
        val topicGroupData = TopicsMagazinesGroup(
            string,
            null,
            items = topicGroup.subsections.filter { it.remoteid != presenter.boardRemoteId }.toMutableList()
        )
        presenter.topicPicker.addTopicPickerGroup(topicGroupData)
        if (presenter.section.isRefreshing) {
            val topicsToSelect = topicGroup.subsections.filter { it.preselect }
            for (item in topicsToSelect) {
                item.isSelected = true
            }
            // This appends rather than replaces, so groups handled earlier keep their
            // preselections.
            presenter.originalTopics = presenter.originalTopics + topicsToSelect
            presenter.topicPicker.refreshAdapter()
        }
    }
}
