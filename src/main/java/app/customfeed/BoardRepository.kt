/*
 * Wraps the remote service calls that create, fetch and update boards, mapping each response's
 * first result, if any, through toFeed. Both create and update turn their filtered sources into a
 * JSON filter spec through one shared helper. Update compares the requested values with the
 * existing board and sends only what differs, plus the board's version.
 */
package app.customfeed

import eb.Board
import eb.BoardRanking as BoardRanking2
import eb.FilterGroup
import eb.FilterMode
import eb.FilterSection
import api.client.FlapService
import network.NetworkResult
import mapping.map
import app.util.nullIfBlank
import app.util.nullIfEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BoardRepository(
    private val flapService: FlapService
) {
    // Build FilterGroup from FilteredFeedSource list
    private fun buildFilterSpec(filters: List<FilteredFeedSource>): FilterGroup {
        // Splits sources by filter type into two id lists; each list is passed on even when empty.
        val inclusive =
            filters.filter { it.filterType == FilterType.Inclusive }.map { it.remoteId }
        val exclusive =
            filters.filter { it.filterType == FilterType.Exclusive }.map { it.remoteId }
        val groups = listOf(
            FilterGroup.create(FilterMode.ANY, FilterSection.sections, inclusive),
            FilterGroup.create(FilterMode.NONE, FilterSection.sections, exclusive)
        )
        // The inclusive group (mode ANY) and the exclusive group (mode NONE) are joined under mode
        // AND.
        return FilterGroup.combine(FilterMode.AND, groups)
    }

    suspend fun createNewBoard(
        title: String,
        description: String,
        ranking: BoardRanking2,
        subsectionIds: List<String>,
        filters: List<FilteredFeedSource>
    ): NetworkResult<Board> {
        // Ranking is sent by enum name and the filter spec is sent in full, unlike update's diffed
        // fields.
        return flapService.createBoard(
            title,
            description,
            ranking.name,
            subsectionIds,
            buildFilterSpec(filters).toJson()
        ).map {
            // Only the first result is used; an empty results list gives null.
            it.results.firstOrNull()?.toFeed()
        }
    }

    /**
     * Runs on the IO dispatcher, whereas createNewBoard runs on the caller's context.
     */
    suspend fun getExistingBoard(id: String) = withContext(Dispatchers.IO) {
        flapService
            .getBoards(id)
            .map { it.results.firstOrNull()?.toFeed() }
    }

    suspend fun updateExistingBoard(
        existingBoardInfo: BoardSectionResult,
        updatedTitle: String?,
        updatedDescription: String?,
        updatedRanking: BoardRanking2? = null,
        updatedFeedSources: List<FeedSource>,
        updatedFilterSources: List<FilteredFeedSource>
    ) = withContext(Dispatchers.IO) {

        // Sources are diffed by equality: existing [A, B] and updated [B, C] send add [C] and
        // remove [A]; an empty diff is sent as null.
        val existingFeedSources = existingBoardInfo.feedSources
        // A blank title or one equal to this board's title becomes null, so it is not sent.
        val existingBoardResult = existingBoardInfo.boardResult

        // Only changed values are sent; unchanged ones are passed as null
        flapService.updateBoard(
            boardId = existingBoardResult.id,
            version = existingBoardResult.version,
            title = updatedTitle
                ?.nullIfBlank()
                ?.takeIf { it != existingBoardResult.title },
            description = updatedDescription
                ?.nullIfBlank()
                ?.takeIf { it != existingBoardResult.description },
            ranking = updatedRanking
                ?.takeIf { it != existingBoardResult.ranking }
                ?.name,
            subsectionIdsToAdd = updatedFeedSources
                .filter { it !in existingFeedSources }
                .nullIfEmpty()
                ?.map { it.remoteId },
            subsectionIdsToRemove = existingFeedSources
                .filter { it !in updatedFeedSources }
                .nullIfEmpty()
                ?.map { it.remoteId },
            filter = buildFilterSpec(updatedFilterSources).toJson()
        ).map { it.results.firstOrNull()?.toFeed() }
    }

}
