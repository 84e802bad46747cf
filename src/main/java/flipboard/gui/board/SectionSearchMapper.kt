/*
 * Converts a section search response into TopicInfo entries, leaving out the board's own remoteid
 * and keeping response order.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo
import flipboard.model.flapresponse.SectionSearchResponse
import io.reactivex.rxjava3.functions.Function
class SectionSearchMapper(
    private val presenter: BoardCustomizePresenter
) : Function<SectionSearchResponse, List<TopicInfo>> {
    fun toSectionTopicInfos(response: SectionSearchResponse): List<TopicInfo> {
        return response.searchResultItems
            .filter { it.remoteid != presenter.boardRemoteId }
            .map { item ->
                TopicInfo().apply {
                    // Every result is labelled a topic whatever its own feed type, and only the id
                    // and title are copied.
                    feedType = "topic"
                    remoteid = item.remoteid as String
                    title = item.title
                }
            }
    }

    override fun apply(response: SectionSearchResponse): List<TopicInfo> = toSectionTopicInfos(response)
}
