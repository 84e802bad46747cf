/*
 * A predicate that keeps a section only when some topic in the list has the same remote id; an
 * empty list matches nothing.
 */
package flipboard.gui.section

import flipboard.model.TopicInfo
import flipboard.service.Section

/**
 * Filters sections by topic list
 */
internal class TopicSectionFilter(
    private val topics: List<TopicInfo>
) : Function1<Section, Boolean> {

    override fun invoke(section: Section): Boolean {
        val topicsList = topics
        return topicsList.any { topic ->
            topic.remoteid == section.remoteId
        }
    }
}
