/*
 * Loads the existing board for a feed item's section, then offers filters the user can toggle to
 * exclude content: the item's related topics, plus either its source domain or its author profile.
 * loadBoardInfo must run first, because it fills selection and selectedSources before
 * buildFilterSources publishes the toggle list and moves uiState to DataResults. setSourceSelected
 * flips the selected flag on entries in filterSources. onDoneClicked merges those flags with the
 * board's existing exclusive filters and sends the update through boardRepository.
 */
package app.customfeed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ads2.AuthorSectionLinkFactory
import eb.FeedSectionType
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.Section
import network.NetworkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CustomFeedTuningViewModel(
    private val boardRepository: BoardRepository
): ViewModel() {
    /**
     * Starts at DataLoading and stays there if the section has no board id.
     */
    private var mutableUiState = MutableStateFlow<CustomFeedTuningUiState>(
        CustomFeedTuningUiState.DataLoading
    )
    val uiState: StateFlow<CustomFeedTuningUiState> = mutableUiState

    private val mutableFilterSources = MutableStateFlow<List<FilteredFeedSource>>(emptyList())
    val filterSources: StateFlow<List<FilteredFeedSource>> = mutableFilterSources

    /**
     * Board fetched at load time; onDoneClicked reports UpdateFeedError while it is still null.
     */
    private var selection: BoardSectionResult? = null
    /**
     * Exclusive filters already on the board, captured at load time and compared with the current
     * flags when Done is clicked.
     */
    private val selectedSources = mutableListOf<FilteredFeedSource>()

    fun loadBoardInfo(item: FeedItem, section: Section) {
        loadExistingBoardInfo(item, section)
    }

    private fun loadExistingBoardInfo(item: FeedItem, section: Section) {
        // Without a board id nothing is fetched and no new state is emitted.
        val boardId = section.boardId ?: return
        viewModelScope.launch(Dispatchers.Main) {
            when (val result = boardRepository.getExistingBoard(boardId)) {
                is NetworkResult.Error -> mutableUiState.value = CustomFeedTuningUiState.DataError

                is NetworkResult.Success -> {
                    val board = result.value
                    // Only the board's source-type sections become feed sources, and onDoneClicked
                    // sends them back unchanged.
                    selection = BoardSectionResult(
                        boardResult = board,
                        section = section,
                        feedSources = board.sections
                            .filter { it.type == FeedSectionType.source }
                            .map { it.boardTopicToFeedSource() }
                    )
                    // Only exclusive filters count as already chosen, so only they start selected
                    // in the list.
                    selectedSources.addAll(FeedSourceFilters.sourcesForGroup(board)
                        .filter { it.filterType == FilterType.Exclusive })
                    buildFilterSources(item)
                }
            }
        }
    }

    private fun buildFilterSources(item: FeedItem) {
        val resultList = mutableListOf<FilteredFeedSource>()
        val relatedTopics = item.relatedTopics.map {
            FilteredFeedSource(
                remoteId = it.remoteid,
                title = it.title,
                sourceType = FeedSourceType.Topic,
                filterType = FilterType.Exclusive
            )
        }
        resultList.addAll(relatedTopics)

        // The domain entry needs the item to be mutable, to have a domain and to be absent from
        // the configured immune list; otherwise the author profile is offered instead, if one can
        // be found.
        if (item.canMute && item.sourceDomain != null
            && !ConfigSettingStore.getConfig().muteImmuneDomainList.contains(item.sourceDomain)) {
            resultList.add(
                FilteredFeedSource(
                    sourceType = FeedSourceType.Domain,
                    remoteId = FeedSource.createTopicId(item.sourceDomain),
                    title = item.sourceDomain,
                    filterType = FilterType.Exclusive
                )
            )
        } else {
            val authorSectionLink = item.authorSectionLink
            // The item's own author fields take priority over its authorSectionLink. In that first
            // case showProfile is always true, so a missing remote id or display name falls back
            // to placeholder text.
            val (authorDisplayText, authorRemoteId, showProfile) = when {
                item.authorDisplayName != null && item.service != null && (item.authorUsername != null || item.userid != null) ->
                    Triple(item.authorDisplayName, AuthorSectionLinkFactory.createSectionLink(item)?.remoteId, true)

                authorSectionLink != null -> Triple(
                    authorSectionLink.authorDisplayName,
                    authorSectionLink.remoteid,
                    authorSectionLink.authorDisplayName != null && authorSectionLink.service != null
                        && (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)
                )

                else -> Triple(null, null, false)
            }
            if (showProfile) {
                resultList.add(
                    FilteredFeedSource(
                        remoteId = authorRemoteId ?: "Bad remote ID",
                        title = authorDisplayText ?: "Bad display text",
                        sourceType = FeedSourceType.Profile,
                        filterType = FilterType.Exclusive
                    )
                )
            }
        }

        // distinct uses FilteredFeedSource equality, so duplicate entries appear once. Each entry
        // is changed in place and starts selected when it equals an existing board filter.
        val filterList = resultList.distinct().map {
            it.also {
                it.selected = selectedSources.contains(it)
            }
        }
        mutableFilterSources.value = filterList
        mutableUiState.value = CustomFeedTuningUiState.DataResults
    }

    private fun selectSource(filterSource: FilteredFeedSource) {
        // Matching is by remoteId only, so an unknown id changes nothing; a copied list is still
        // assigned to the flow.
        val filterSources = mutableFilterSources.value.toMutableList()
        filterSources.find { it.remoteId == filterSource.remoteId }?.selected = true
        mutableFilterSources.value = filterSources
    }

    private fun deselectSource(filterSource: FilteredFeedSource) {
        val filterSources = mutableFilterSources.value.toMutableList()
        filterSources.find { it.remoteId == filterSource.remoteId }?.selected = false
        mutableFilterSources.value = filterSources
    }

    fun onDoneClicked() {
        viewModelScope.launch(Dispatchers.Main) {
            mutableUiState.value = CustomFeedTuningUiState.UpdateFeedLoading
            // Sources already on the board that were not deselected, plus the newly selected ones
            val sources =
                selectedSources.filter { existing ->
                    mutableFilterSources.value.none { it == existing && !it.selected }
                } + mutableFilterSources.value.filter { it.selected && !selectedSources.contains(it) }
            // Example: the board has filters A and B, and the list shows A selected, B deselected
            // and a new C selected, so sources is [A, C]. Board filters missing from the list are
            // kept, because none finds nothing for them. The update is skipped only when there is
            // nothing to keep and nothing to remove. If the user cleared every existing filter,
            // sources is empty and the update still runs to remove them.
            if (sources.isEmpty() && selectedSources.isEmpty()) {
                mutableUiState.value = CustomFeedTuningUiState.UpdateFeedComplete
                return@launch
            }
            val selectedBoard = selection
            if (selectedBoard == null) {
                mutableUiState.value = CustomFeedTuningUiState.UpdateFeedError
                return@launch
            }
            // Title and description are sent as loaded, so only the filter list differs from the
            // fetched board.
            val title = selectedBoard.boardResult.title
            val description = selectedBoard.boardResult.description

            when (boardRepository.updateExistingBoard(
                existingBoardInfo = selectedBoard, updatedTitle = title,
                updatedDescription = description,
                updatedFeedSources = selectedBoard.feedSources, updatedFilterSources = sources
            )) {
                is NetworkResult.Error -> mutableUiState.value = CustomFeedTuningUiState.UpdateFeedError
                is NetworkResult.Success -> mutableUiState.value = CustomFeedTuningUiState.UpdateFeedComplete
            }
        }
    }

    /**
     * Single entry point from the UI for toggling one entry.
     */
    fun setSourceSelected(filterSource: FilteredFeedSource, selected: Boolean) {
        if (selected) {
            selectSource(filterSource)
        } else {
            deselectSource(filterSource)
        }
    }
}
