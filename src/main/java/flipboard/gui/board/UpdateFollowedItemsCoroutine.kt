/*
 * Coroutine body that loads the given lists into the topic picker: the magazine tab gets only
 * magazines, and any other tab gets both topics and magazines. Related topics are refreshed only
 * when boardSections is non-empty.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope

class UpdateFollowedItemsCoroutine(
    private val isMagazineTab: Boolean,
    private val presenter: BoardCustomizePresenter,
    private val magazines: List<TopicInfo>,
    private val topics: List<TopicInfo>,
    private val boardSections: List<Section>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (isMagazineTab) {
            presenter.topicPicker.setMagazines(magazines)
        } else {
            presenter.topicPicker.setTopics(topics = topics, magazines = magazines)
        }
        if (boardSections.isNotEmpty()) {
            presenter.refreshRelatedTopics(boardSections)
        }
    }
}
