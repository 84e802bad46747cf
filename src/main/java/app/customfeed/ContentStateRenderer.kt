/*
 * Maps each setup step to its page composable. Each branch collects only the flows its page needs.
 * Those subscriptions, the remembered dialog flag and the launched effects last only while that
 * branch is composed. Screen callbacks are passed as small function objects built over the
 * presenter or its view model. The companion's readers unwrap State values during composition, so
 * the calling branch recomposes when those values change.
 */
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
    /**
     * Lets an instance be passed wherever a composable taking an AnimatedContentScope and a
     * FeedSetupStep is expected, and only forwards to renderContent.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, targetState: FeedSetupStep) {
        renderContent(scope, targetState)
    }

    @Composable
    fun renderContent(scope: AnimatedContentScope, targetState: FeedSetupStep) {
        when (targetState) {
            FeedSetupStep.Landing -> {
                // LocalContext can only be read in composition, so the context is captured here
                // and handed to FeedSourceRemover.
                val context = LocalContext.current
                val editorState = presenter.viewModel.uiStateFlow.collectAsState()
                // Keyed on isDone, so the effect is cancelled and relaunched each time that flag
                // changes value, and a plain recomposition does not restart it.
                LaunchedEffect(readContent(editorState).isDone, FinishIfDone(presenter, editorState))
                // Remembered inside this branch, so the flag survives recompositions but starts
                // again as false whenever the Landing step is composed anew.
                val showOnExitDialog = remember { mutableStateOf(false) }
                presenter.LandingScreen(
                    readContent(editorState),
                    readContent(editorState).isSaving,
                    presenter.viewModel.feedTitle,
                    presenter.viewModel.currentUserDisplayName,
                    presenter.viewModel.currentUserImageUrl,
                    presenter.viewModel.ranking,
                    feedSourcesState.value,
                    filterSourcesState.value,
                    ChangeScreenRef(presenter.viewModel),
                    FeedSourceRemover(presenter, context),
                    TitleChangedRef(presenter.viewModel),
                    TitleEnteredRef(presenter.viewModel),
                    LandingSectionClickRef(presenter.viewModel),
                    DismissAction(presenter, showOnExitDialog),
                    LandingCompleteRef(presenter.viewModel),
                )

                // Shown while the flag is true and animated out after it turns false; a new
                // ContentVisibility is built on each composition of the content and invoked with
                // the visibility scope.
                AnimatedVisibility(
                    visible = isDialogShown(showOnExitDialog),
                    content = { ContentVisibility(presenter, showOnExitDialog)(this) },
                )
            }

            FeedSetupStep.ReviewSources -> {
                presenter.ReviewSourcesScreen(
                    feedSourcesState.value,
                    SourceFilterToggle(presenter),
                    AddSourcesClick(presenter),
                    LandingClick(presenter),
                )
            }

            FeedSetupStep.AddSources -> {
                // Collected only while the AddSources step is composed, and each emission
                // recomposes this branch with the latest value.
                val sourceSearchState = presenter.viewModel.sourceSearchStateFlow.collectAsState()
                val sourceState = presenter.viewModel.selectedFeedSourcesFlow.collectAsState()
                presenter.AddSourcesScreen(
                    searchTextState.value,
                    readFilterState(sourceSearchState),
                    readSourceList(sourceState),
                    suggestionsState.value,
                    FeedSourceToggle(presenter),
                    AddRssFeedSelected(presenter.viewModel),
                    ClearSearchBarText(presenter.viewModel),
                    SearchBarTextChanged(presenter.viewModel),
                    CommitEdits(presenter),
                )
                // Keyed on Unit, so LoadFinishedEffect runs once each time this step enters
                // composition and is cancelled when it leaves.
                LaunchedEffect(Unit, LoadFinishedEffect(presenter))
            }

            FeedSetupStep.ReviewFilters -> {
                presenter.ReviewFiltersScreen(
                    filterSourcesState.value,
                    presenter.viewModel.ranking,
                    RankingSelected(presenter.viewModel),
                    SetFilterSelected(presenter.viewModel),
                    AddFilterTopic(presenter.viewModel),
                    SetFilterComplete(presenter.viewModel),
                )
            }

            FeedSetupStep.AddFilters -> {
                val filterState = presenter.viewModel.filterStateFlow.collectAsState()
                val allFilterItems = presenter.viewModel.searchResultSourcesFlow.collectAsState()
                presenter.AddFiltersScreen(
                    readFilters(filterState),
                    readFilterItems(allFilterItems),
                    suggestionsState.value,
                    searchTextState.value,
                    FilterToggle(presenter),
                    ClearSearchBarTextCallback(presenter.viewModel),
                    SearchBarTextChangedCallback(presenter.viewModel),
                    ReviewFiltersClick(presenter),
                )
            }

            else -> {}
        }
    }

    companion object {
        /**
         * Reading state.value during composition registers the caller as a reader; readContent is
         * called three times above, and each call returns the current editor state.
         */
        internal fun readContent(state: State<FeedEditorState>): FeedEditorState = state.value

        private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Writing the value notifies readers such as isDialogShown, so the AnimatedVisibility
         * above shows or hides on the next recomposition.
         */
        internal fun setDialogShown(state: MutableState<Boolean>, shown: Boolean) {
            state.value = shown
        }

        private fun readFilterState(state: State<SourceSearchState>): SourceSearchState = state.value

        private fun readSourceList(state: State<List<FeedSource>>): List<FeedSource> = state.value

        private fun readFilters(state: State<FilterState>): FilterState = state.value

        private fun readFilterItems(state: State<List<FeedSource>>): List<FeedSource> = state.value
    }
}
