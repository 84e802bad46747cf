/*
 * Flattens search result categories into one TopicInfo list for the picker. Each category first
 * drops the board's own remoteid, then is cut to a configured count: the topic count for topic
 * categories and the magazine count for all others.
 */
package flipboard.gui.board

import flipboard.model.Image
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.service.ConfigSettingStore
import io.reactivex.rxjava3.functions.Function
class SearchCategoryMapper(
    private val presenter: BoardCustomizePresenter
) : Function<List<SearchResultCategory>, List<TopicInfo>> {
    fun toTopicInfoList(response: List<SearchResultCategory>): List<TopicInfo> {
        val list = ArrayList<TopicInfo>()
        for (category in response) {
            val displayCount = if (category.category == SearchResultItem.FEED_TYPE_TOPIC) {
                ConfigSettingStore.getConfig().forYouSearchTopicDisplayCount
            } else {
                ConfigSettingStore.getConfig().forYouSearchMagazineDisplayCount
            }
            // Filtering comes before take, so excluding the board doesn't use up a slot. For
            // example, a limit of 3 with results [board, a, b, c] gives [a, b, c].
            val topicInfoList = category.searchResultItems
                .filter { it.remoteid != presenter.boardRemoteId }
                .take(displayCount)
                .map { item ->
                    TopicInfo().apply {
                        feedType = item.feedType
                        // The cast throws if an item's remoteid is not a String.
                        remoteid = item.remoteid as String
                        title = item.title
                        author = item.magazineAuthor
                        tileImage = Image(originalURL = item.imageURL)
                    }
                }
            // Categories keep their response order, so topic results come first only if the
            // response lists them first.
            list.addAll(topicInfoList)
        }
        return list
    }

    override fun apply(response: List<SearchResultCategory>): List<TopicInfo> = toTopicInfoList(response)
}
