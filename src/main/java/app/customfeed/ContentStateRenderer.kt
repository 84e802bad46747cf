package app.customfeed

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Renders the correct page composable for each [FeedSetupStep]. */
internal class ContentStateRenderer(
    private val presenter: CustomFeedPresenter,
    private val feedSourcesState: State<List<FeedSource>>,
    private val filterSourcesState: State<List<FilteredFeedSource>>,
    private val suggestionsState: State<List<FeedSource>>,
    private val searchTextState: State<String>,
) : @Composable (AnimatedContentScope, FeedSetupStep) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, targetState: FeedSetupStep) {
        renderContent(scope, targetState)
    }

    @Composable
    fun renderContent(scope: AnimatedContentScope, targetState: FeedSetupStep) {
        when (targetState) {
            FeedSetupStep.Landing -> {
                val context = LocalContext.current
                val editorState = presenter.viewModel.editorState().collectAsState()
                LaunchedEffect(readContent(editorState).isLoading(), FinishIfDone(presenter, editorState))
                val showOnExitDialog = remember { mutableStateOf(false) }
                presenter.landingScreen(
                    readContent(editorState),
                    readContent(editorState).hasChanges(),
                    presenter.viewModel.title(),
                    presenter.viewModel.description().orEmpty(),
                    presenter.viewModel.subtitle(),
                    presenter.viewModel.ranking(),
                    feedSourcesState.value,
                    filterSourcesState.value,
                    SelectSourcesAction(presenter.viewModel),
                    RemoveFeedSourceAction(presenter, context),
                    AddFiltersAction(presenter.viewModel),
                    ReviewFiltersAction(presenter.viewModel),
                    ReviewSourcesAction(presenter.viewModel),
                    LandingBackAction(presenter, showOnExitDialog),
                    ExitAction(presenter.viewModel),
                )

                AnimatedVisibility(
                    visible = isDialogShown(showOnExitDialog),
                    content = ExitDialogHost(presenter, showOnExitDialog),
                )
            }

            FeedSetupStep.ReviewSources -> {
                presenter.reviewSourcesScreen(
                    feedSourcesState.value,
                    ConfirmSourcesAction(presenter),
                    EditSourcesAction(presenter),
                    BackAction(presenter),
                )
            }

            FeedSetupStep.AddSources -> {
                val sourceSearchState = presenter.viewModel.searchState().collectAsState()
                val sourceState = presenter.viewModel.selectedSources().collectAsState()
                presenter.addSourcesScreen(
                    searchTextState.value,
                    readFilterState(sourceSearchState),
                    readSourceList(sourceState),
                    suggestionsState.value,
                    SourceSearchCallback(presenter),
                    ClearSearchAction(presenter.viewModel),
                    SourceSearchAction(presenter.viewModel),
                    ToggleSourceAction(presenter.viewModel),
                    SourceSelectedAction(presenter),
                )
                LaunchedEffect(Unit, LoadFinishedEffect(presenter))
            }

            FeedSetupStep.ReviewFilters -> {
                presenter.reviewFiltersScreen(
                    filterSourcesState.value,
                    presenter.viewModel.ranking(),
                    RemoveFilterAction(presenter.viewModel),
                    RankingChangedAction(presenter.viewModel),
                    FiltersBackAction(presenter.viewModel),
                    FiltersDoneAction(presenter.viewModel),
                )
            }

            FeedSetupStep.AddFilters -> {
                val filterState = presenter.viewModel.filterState().collectAsState()
                val allFilterItems = presenter.viewModel.filterSelected().collectAsState()
                presenter.addFiltersScreen(
                    readFilters(filterState),
                    readFilterItems(allFilterItems),
                    suggestionsState.value,
                    searchTextState.value,
                    FilterClearCallback(presenter),
                    FilterSearchAction(presenter.viewModel),
                    FilterItemSelectedAction(presenter.viewModel),
                    SaveFilterAction(presenter),
                )
            }

            else -> {}
        }
    }

    companion object {
        internal fun readContent(state: State<FeedEditorState>): FeedEditorState = state.value

        private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value

        internal fun setDialogShown(state: MutableState<Boolean>, shown: Boolean) {
            state.value = shown
        }

        private fun readFilterState(state: State<SourceSearchState>): SourceSearchState = state.value

        private fun readSourceList(state: State<List<FeedSource>>): List<FeedSource> = state.value

        private fun readFilters(state: State<FilterState>): FilterState = state.value

        private fun readFilterItems(state: State<List<FeedSource>>): List<FeedSource> = state.value
    }
}
