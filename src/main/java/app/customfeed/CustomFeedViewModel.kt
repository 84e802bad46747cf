package app.customfeed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.util.hasSameElements
import eb.BoardRanking as BoardRanking2
import eb.FeedSectionType
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.networking.flap.response.SectionLink
import flipboard.gui.section.SectionLauncher
import flipboard.service.BoardRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import network.NetworkResult
import sectionlink.SectionLinkValidator

class CustomFeedViewModel(
  private val boardRepository: app.customfeed.BoardRepository,
  private val sourcesRepository: SourcesRepository,
  private val webdomainRepository: WebdomainRepository,
  private val getCurrentUserImageUrl: (String) -> String,
  private val getCurrentUserDisplayName: () -> String
): ViewModel() {

  /*
   * The existing board being edited once it has loaded, or null when a new feed is being created.
   */
  private var boardSectionResult: BoardSectionResult? = null

  // The id of the board the editor was opened for, or null when a new feed is being created
  private var editingBoardId: String? = null

  private val screenState: MutableState<FeedSetupStep> = mutableStateOf(
    FeedSetupStep.Landing
  )

  // State of the feed editor UI
  private val uiState: MutableStateFlow<FeedEditorState> =
    MutableStateFlow(FeedEditorState())

  val uiStateFlow: StateFlow<FeedEditorState> = uiState

  // Represents the current user's feed sources that are being edited
  private val feedSources: MutableStateFlow<List<FeedSource>> = MutableStateFlow(
    emptyList()
  )

  val feedSourcesFlow: StateFlow<List<FeedSource>> = feedSources

  /*
   * backing fields and accessors for title and search text (query) of a feed.
   */
  private val feedTitleState = mutableStateOf("")
  private val searchQueryState = mutableStateOf("")
  private val rankingState = mutableStateOf(BoardRanking2.personalized)

  var screen: FeedSetupStep
    get() = screenState.value
    set(value) { screenState.value = value }
  var feedTitle: String
    get() = feedTitleState.value
    set(value) { feedTitleState.value = value }
  var searchQuery: String
    get() = searchQueryState.value
    set(value) { searchQueryState.value = value }
  var ranking: BoardRanking2
    get() = rankingState.value
    set(value) { rankingState.value = value }
  /*
   * Returns the current user's display name.
   */
  val currentUserDisplayName: String = getCurrentUserDisplayName()

  /*
   * Returns the current user's image url.
   */
  val currentUserImageUrl = getCurrentUserImageUrl("flipboard")

  /*
   * State of the source search.
   */
  private val sourceSearchState = MutableStateFlow<SourceSearchState>(SourceSearchState.Loading)
  val sourceSearchStateFlow: StateFlow<SourceSearchState> = sourceSearchState

  private val filterState = MutableStateFlow<FilterState>(FilterState.Idle(filterType = FilterType.Inclusive))
  val filterStateFlow: StateFlow<FilterState> = filterState

  private val searchText = MutableStateFlow("")
  val searchTextFlow: StateFlow<String> = searchText

  private val introVisible = mutableStateOf(true)

  // Sources loaded for the current user
  private val selectedFeedSources = MutableStateFlow<List<FeedSource>>(emptyList())
  val selectedFeedSourcesFlow: StateFlow<List<FeedSource>> = selectedFeedSources

  private val availableSources = MutableStateFlow<List<FeedSource>>(emptyList())
  private val availableSourcesFlow: StateFlow<List<FeedSource>> = availableSources

  private val searchResultSources = MutableStateFlow<List<FeedSource>>(emptyList())
  val searchResultSourcesFlow: StateFlow<List<FeedSource>> = searchResultSources

  // Represents the current filtered list of sources being searched
  private val filteredSources = MutableStateFlow<List<FeedSource>>(emptyList())
  val filteredSourcesFlow: StateFlow<List<FeedSource>> = filteredSources

  // represents the filters applied to a feed. Every filter source has a
  // filter type associated with it.
  private val filterSources = MutableStateFlow<List<FilteredFeedSource>>(listOf())
  val filterSourcesFlow: StateFlow<List<FilteredFeedSource>> = filterSources

  init {
    searchSourcesHandler()

    viewModelScope.launch(Dispatchers.Default) {
      selectedFeedSources.value =
        sourcesRepository.getSourcesForUser(FlipboardManager.instance.currentUser)
    }
  }

  /**
   * Applies the current filter sources to the given list.
   */
  private fun filterFeedSources(list: List<FeedSource>, filterType: FilterType): List<FeedSource> {
    return list.filterByType(filterType, filterSources.value)
  }

  private fun refilterSourceLists() {
    val filterType = filterState.value.filterType
    filteredSources.value = filterFeedSources(filteredSources.value, filterType)
    searchResultSources.value = filterFeedSources(searchResultSources.value, filterType)
  }

  /**
   * Helper method to synchronize selection states
   * The source lists are updated to indicate which sources are selected and which are not selected.
   */
  private fun syncSelectionStates() {
    selectedFeedSources.value.selectMatching(feedSources.value)
    availableSources.value.selectMatching(feedSources.value)
    filteredSources.value.selectMatching(feedSources.value)
  }


  private fun updateRecommendedFilterSources(filterType: FilterType) {
    viewModelScope.launch(Dispatchers.Default) {
      filterState.value = FilterState.Loading(filterType)
      val feedSourceIds = feedSources.value.map {
        it.remoteId
      }

      val feedSources = sourcesRepository.getRecommendedFilterSources(filterType, feedSourceIds )

      when(feedSources) {
        is NetworkResult.Success -> {
          val domains = webdomainRepository.getDomainRecommendations(10)
          val domainFeedSources = domains.map {
              sourceName ->
            FeedSource(
              FeedSource.createTopicId(sourceName),
              sourceName,
              null,
              FeedSourceType.Domain,
              selected = false
            )
          }

          searchResultSources.value = filterFeedSources(feedSources.value + domainFeedSources, filterType)
        }
        is NetworkResult.Error -> {
          searchResultSources.value = emptyList()
        }
      }

      filterState.value = FilterState.Idle(filterType)
    }
  }

  /**
   * Creates a new board from the current editing state.
   */
  private fun createFeed() {
    viewModelScope.launch(Dispatchers.Default) {
      val newBoard = boardRepository.createNewBoard(
        title = feedTitle,
        description = searchQuery,
        ranking = ranking,
        subsectionIds = feedSources.value.map { it.remoteId }.toList(),
        filters = filterSources.value.toList()
      )

      when (newBoard) {
        is NetworkResult.Success -> {
          UserSession.sectionEvents.post(
            BoardRequest(
              user = FlipboardManager.instance.currentUser,
              boardRemoteId = newBoard.value.remoteId
            )
          )
          uiState.value = uiState.value.copy(
            isDone = true
          )
        }
        is NetworkResult.Error -> {
          uiState.value = uiState.value.copy(
            isSaving = false
          )
        }
      }
    }
  }

  private fun resetScreen() {
    screen = FeedSetupStep.Landing
  }

  internal suspend fun onSearchQueryChanged(query: String) {
    when (screen) {
      FeedSetupStep.AddSources -> sourceSearchState.emit(SourceSearchState.Loading)
      FeedSetupStep.AddFilters -> {
        filterState.value = FilterState.Loading(filterState.value.filterType)
      }
      else -> {}
    }
    val sourceGroup = sourcesRepository.getRemoteFeedSources(query)

    when (sourceGroup) {
      is NetworkResult.Error -> {
        when (screen) {
          FeedSetupStep.AddSources -> {
            sourceSearchState.emit(SourceSearchState.Error("There was an issue retrieving the source list"))
          }
          FeedSetupStep.AddFilters -> {
            filterState.emit(FilterState.Error("There was an issue retrieving the source list", filterState.value.filterType))
          }
          else -> {}
        }
        return
      }
      is NetworkResult.Success -> {
        when (screen) {
          FeedSetupStep.AddSources -> {
            val tmpList = mutableListOf<FeedSource>()
            sourceGroup.value.forEach {
              tmpList.addAll(it.topicSources + it.magazineSources + it.profileSources + it.rssFeedSources)
            }
            filteredSources.value = tmpList.selectMatching(feedSources.value)
            sourceSearchState.value = SourceSearchState.Loaded
          }
          FeedSetupStep.AddFilters -> {
            val domains = webdomainRepository.getClosestDomains(query, 10)
            val domainFeedSources = domains.map {
              sourceName ->
              FeedSource(
                FeedSource.createTopicId(sourceName),
                sourceName,
                null,
                FeedSourceType.Domain,
                selected = false
              )
            }
            val tmpList = mutableListOf<FeedSource>()
            sourceGroup.value.forEach {
              tmpList.addAll(it.topicSources + it.profileSources)
            }
            tmpList.addAll(domainFeedSources)

            filteredSources.value = filterFeedSources(tmpList, filterState.value.filterType)

            filterState.value = FilterState.Loaded(filterState.value.filterType)
          }
          else -> {}
        }
      }
    }
  }

  /**
   * Debounces the search text and hands each query to QueryCollector.
   */
  private fun searchSourcesHandler() {
    viewModelScope.launch(Dispatchers.Default) {
      searchText
        .debounce(750)
        .collect(QueryCollector(this@CustomFeedViewModel))
    }
  }

  /**
   * Adds or removes a filter source depending on its selected state.
   */
  fun setFilterSelected(filterSource: FilteredFeedSource, selected: Boolean) {
    if (selected) addFilter(filterSource.filterType, filterSource)
    else removeFilter(filterSource.filterType, filterSource)
  }

  /**
   * Saves the title, query, ranking, sources and filters to the board being edited,
   * then posts the update and refreshes its section.
   */
  fun updateFeed() {
    viewModelScope.launch(Dispatchers.Default) {
      boardSectionResult?.let { boardSectionResult ->
        val updated = boardRepository.updateExistingBoard(
          boardSectionResult,
          feedTitle,
          searchQuery,
          ranking,
          feedSources.value,
          filterSources.value
        )
        if (updated is NetworkResult.Error) {
          // The update failed: saving stops and the editor stays open, as when creating fails
          uiState.value = uiState.value.copy(isSaving = false)
          return@launch
        }
        UserSession.sectionEvents.post(
          SectionUpdateRequest(
            user = FlipboardManager.instance.currentUser,
            section = boardSectionResult.section
          )
        )
        FeedUpdater.refreshSection(boardSectionResult.section, true, false)
        uiState.value = uiState.value.copy(isDone = true)
      } ?: run {
        // The board did not load, so there is nothing to update: saving stops
        uiState.value = uiState.value.copy(isSaving = false)
      }
    }
  }

  /**
   * Adds a filter of the given type for a FeedSource.
   *
   * Syncs and applies the filter to the current filtered sources
   */
  fun addFilter(filterType: FilterType, feedSource: FeedSource) {
    val outputList = mutableListOf<FilteredFeedSource>()
    outputList.addAll(filterSources.value)
    val filter = feedSource.withFilterType(filterType)
    filter.selected = true
    outputList.add(filter)
    filterSources.value = outputList.sortedWith(SourceTitleComparator())
    refilterSourceLists()
  }

  /**
   * If the feed source is not in the current list, it's added to the current feed sources
   * and the selection states are synced to reflect the new feed source.
   */
  fun addFeedSource(feedSource: FeedSource) {
    if(!feedSources.value.contains(feedSource)) {
      feedSource.selected = true
      feedSources.value += feedSource
      syncSelectionStates()
    }
  }

  /**
   * Clears the current search query and the displayed filtered sources, and resets the
   * search state of the current screen.
   */
  fun clearSearchBarText() {
    searchText.value = ""
    filteredSources.value = emptyList()
    when(screen) {
      FeedSetupStep.AddSources -> sourceSearchState.value = SourceSearchState.Cleared
      FeedSetupStep.AddFilters -> { filterState.value = FilterState.Idle(filterState.value.filterType) }
      else -> {} // do nothing
    }
  }

  /**
   * Moves to FeedSetupStep.AddFilters and loads the recommended filter sources for the given filter.
   */
  fun goToAddFilterTopicScreen(filter: FilterType) {
    onChangeScreen(FeedSetupStep.AddFilters)
    updateRecommendedFilterSources(filter)
  }

  /**
   * Whether the board being edited differs from the board that was loaded.
   */
  fun hasUnsavedChanges(): Boolean {
    return boardSectionResult?.let { boardSectionResult ->
      boardSectionResult.boardResult.title != feedTitle ||
      (boardSectionResult.boardResult.description ?: "") != searchQuery ||
      boardSectionResult.boardResult.ranking != ranking ||
      !boardSectionResult.feedSources.hasSameElements(feedSources.value) ||
      !boardSectionResult.boardResult.sourcesForGroup().hasSameElements(
        filterSources.value
      )

    } ?: false
  }

  fun resetSourceSearch() {
    sourceSearchState.value = SourceSearchState.Cleared
  }

  /**
   * Loads the board of the given section for editing and fills the title, query, ranking,
   * sources and filters from it.
   */
  fun initializeFeedEditing(section: Section) {
    section.boardId?.let { boardId ->
      editingBoardId = boardId
      uiState.value = FeedEditorState(
        isSaveEnabled = true,
        hasSources = true,
        isSaving = false,
        isDone = false,
        hasTitle = true
      )
      viewModelScope.launch(Dispatchers.Default) {
        feedTitle = section.title ?: ""
        val editingBoard = boardRepository.getExistingBoard(
          id = boardId
        )
        when (editingBoard) {
          is NetworkResult.Success -> {
            val sources = editingBoard.value.sections.filter {
              (it.type == FeedSectionType.source)
            }.map {
              it.boardTopicToFeedSource()
            }
            boardSectionResult = BoardSectionResult(
              boardResult = editingBoard.value,
              section = section,
              feedSources = sources,
            )

            searchQuery = editingBoard.value.description ?: ""
            ranking = editingBoard.value.ranking
            feedSources.value = sources
            filterSources.value = editingBoard.value.sourcesForGroup()
          }
          is NetworkResult.Error -> {
            sourceSearchState.emit(SourceSearchState.Error("There was an issue retrieving the source list"))
          }
        }
      }
    }
  }

  /**
   * Adds a custom RSS feed as a feed source.
   */
  fun onAddRssFeedSelected(rssFeedUrl: String) {
    viewModelScope.launch(Dispatchers.Default) {
      sourceSearchState.value.rssFeedStatus.value = RssFeedStatus.Loading
      val newSource = sourcesRepository.addRssFeedSource(rssFeedUrl)

      when (newSource) {
        is NetworkResult.Success -> {
          sourceSearchState.value.rssFeedStatus.value = RssFeedStatus.Success
          newSource.value?.let { addFeedSource(it.rssBoardToFeedSource()) }
        }
        is NetworkResult.Error -> {
          sourceSearchState.value.rssFeedStatus.value = RssFeedStatus.Error(
            newSource.message ?: "Error adding RSS feed, check that the link is valid."
          )
        }
        else -> {
          sourceSearchState.value.rssFeedStatus.value =
            RssFeedStatus.Error("Error adding RSS feed, check that the link is valid.")
        }
      }
    }
  }

  fun onChangeScreen(screen: FeedSetupStep) {
    this.screen = screen
  }

  fun onLandingPageComplete() {
    uiState.value = uiState.value.copy(
      isSaving = true,
    )

    if (isEditing) updateFeed() else createFeed()
  }

  fun onLandingPageExpandableSectionClick(selectedSection: SelectedSection) {
    val result = if (uiState.value.selectedSection == selectedSection) SelectedSection.Default else selectedSection
    uiState.value = uiState.value.copy(
      selectedSection = result
    )
  }

  fun onRankingSelected(ranking: BoardRanking2) {
    this.ranking = ranking
  }

  fun onSearchBarTextChanged(newValue: String) {
    if (newValue.isNotBlank()) searchText.value = newValue else clearSearchBarText()
  }

  fun onEditorDismissed() {
    uiState.value = uiState.value.copy(
      hasSources = feedSources.value.isNotEmpty()
    )
    resetScreen()
  }

  fun onSetFilterComplete() {
    resetScreen()
  }

  fun openSourceDetail(context: Context, feedSource: FeedSource) {
    SectionLinkValidator.validate(
      SectionLink(
        remoteid = feedSource.remoteId,
        feedType = feedSource.sourceType.name
      )
    )?.let {
      SectionLauncher.fromSectionLink(it)
        .startActivity(context, "custom_feed_builder")
    }
  }

  fun onTitleChanged(newTitle: String) {
    feedTitle = newTitle
    if(newTitle.isBlank()) {
      uiState.value = uiState.value.copy(isSaveEnabled = !feedTitle.isBlank())
    }
  }

  fun onTitleEntered() {
    uiState.value = uiState.value.copy(isSaveEnabled = !feedTitle.isBlank(), hasTitle = feedTitle.isNotBlank())
  }

  /**
   * Removes a filter from the current filter sources.
   */
  fun removeFilter(filterType: FilterType, feedSource: FeedSource) {
    val outputList = mutableListOf<FilteredFeedSource>()
    outputList.addAll(filterSources.value)
    val filter = feedSource.withFilterType(filterType)
    outputList.remove(filter)
    filterSources.value = outputList.sortedWith(SourceTitleComparatorAlt())
    refilterSourceLists()
  }

  /**
   * Removes a feed source from the current feed sources.
   */
  fun removeFeedSource(feedSource: FeedSource) {
    val feedSources = mutableListOf<FeedSource>()
    feedSources.addAll(this.feedSources.value)
    feedSources.remove(feedSource)
    this.feedSources.value = feedSources

    syncSelectionStates()
    if (this.feedSources.value.isEmpty()) uiState.value = uiState.value.copy(
      hasSources = false
    )
  }

  val isEditing: Boolean
    get() = editingBoardId != null
}
