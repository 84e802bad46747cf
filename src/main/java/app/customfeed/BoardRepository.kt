package app.customfeed

import app.board.Board
import app.board.BoardRanking2
import app.board.FilterGroup
import app.board.FilterMode
import app.board.FilterSection
import api.client.FlapService
import app.network.NetworkResult
import app.result.map
import app.util.nullIfBlank
import app.util.nullIfEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BoardRepository(
    private val flapService: FlapService
) {
    // Build FilterGroup from FilterSource list
    private fun buildFilterSpec(filters: List<FilterSource>): FilterGroup {
        val inclusive =
            filters.filter { it.filterType == FilterType.Inclusive }.map { it.remoteId }
        val exclusive =
            filters.filter { it.filterType == FilterType.Exclusive }.map { it.remoteId }
        val groups = listOf(
            FilterGroup.create(FilterMode.ANY, FilterSection.sections, inclusive),
            FilterGroup.create(FilterMode.NONE, FilterSection.sections, exclusive)
        )
        return FilterGroup.combine(FilterMode.AND, groups)
    }

    suspend fun createNewBoard(
        title: String,
        description: String,
        ranking: BoardRanking2,
        subsectionIds: List<String>,
        filters: List<FilterSource>
    ): NetworkResult<Board> {
        return flapService.createBoard(
            title,
            description,
            ranking.name,
            subsectionIds,
            buildFilterSpec(filters).toJson()
        ).map {
            it.infos.firstOrNull()?.board
        }
    }

    suspend fun getExistingBoard(id: String) = withContext(Dispatchers.IO) {
        flapService
            .getBoard(id)
            .map { it.infos.firstOrNull()?.board }
    }

    suspend fun updateExistingBoard(
        existingBoardInfo: BoardSectionResult,
        updatedTitle: String?,
        updatedDescription: String?,
        updatedRanking: BoardRanking2? = null,
        updatedFeedSources: List<FeedSource>,
        updatedFilterSources: List<FilterSource>
    ) = withContext(Dispatchers.IO) {

        val existingFeedSources = existingBoardInfo.feedSources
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
            subsectionIds = updatedFeedSources
                .filter { it !in existingFeedSources }
                .nullIfEmpty()
                ?.map { it.remoteId },
            removedSubsectionIds = existingFeedSources
                .filter { it !in updatedFeedSources }
                .nullIfEmpty()
                ?.map { it.remoteId },
            filterSpecJson = buildFilterSpec(updatedFilterSources).toJson()
        ).map { it.infos.firstOrNull()?.board }
    }

}
