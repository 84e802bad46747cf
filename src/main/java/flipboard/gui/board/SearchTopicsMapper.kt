/*
 * Turns search results into the rows shown for a query. Only topic items are kept, and any whose
 * title matches an existing favorite or user section is skipped. A related header goes before the
 * first item whose title does not contain the query, and every item from that point on is marked
 * as related.
 */
package flipboard.gui.board

import flipboard.io.FavoritesAndOptOuts
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.functions.Function
internal class SearchTopicsMapper(
    private val searchResultCategories: List<SearchResultCategory>,
    private val query: String,
    private val page: CreateBoardPageView
) : Function<FavoritesAndOptOuts, ArrayList<TopicInfo>> {
    override fun apply(favoritesAndOptOuts: FavoritesAndOptOuts): ArrayList<TopicInfo> {
        val favorites = favoritesAndOptOuts.favorites
        val results = ArrayList<TopicInfo>()
        val existingBoards = mutableListOf<String>()
        // Favorites and the user's sections both count as existing boards, so a title found in
        // either is dropped from the results.
        val currentSectionList = favorites + FlipboardManager.instance.user.sections
        currentSectionList.forEach { section -> section.title?.let { existingBoards.add(it) } }
        // Results before the "related" header are the ones matching the query
        var relatedHeaderAdded = false
        // Only the first category is used. With no categories or a null item list, the result is
        // empty.
        searchResultCategories.firstOrNull()
            ?.searchResultItems
            ?.filterNot { searchResultItem ->
                existingBoards.contains(searchResultItem.title) ||
                        SearchResultItem.FEED_TYPE_TOPIC != searchResultItem.feedType }
            ?.forEach { searchResultItem ->
                if (!relatedHeaderAdded) {
                    val itemTitle = searchResultItem.title
                    // The check ignores case. For query "ART", an item titled "Art History" stays
                    // above the header, while "Painting" adds it. Items after the header are
                    // marked related even if they contain the query.
                    if (itemTitle != null && !itemTitle.contains(query, true)) {
                        results.add(BoardsRecyclerView.HeaderInfo(page.relatedTitle, true))
                        relatedHeaderAdded = true
                    }
                }
                // The flag passed in is true for the item that triggered the header and for every
                // item after it.
                results.add(BoardsRecyclerView.SearchResultTopicInfo(relatedHeaderAdded).apply {
                    feedType = "topic"
                    remoteid = searchResultItem.remoteid as String
                    title = searchResultItem.title
                    customizationType = searchResultItem.customizationType
                })
            }
        return results
    }
}
