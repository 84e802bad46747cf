/*
 * Runs a multi-step Compose wizard that builds a new custom feed or edits an existing one, hosted
 * in a bridge activity as a presenter. The companion builds the launching intent, and
 * createFromIntent rebuilds the presenter from that intent's extras. When a section arrives, init
 * seeds the activity-scoped view model for editing. Content collects the view model's flows and
 * animates between screens keyed by viewModel.screen. Each screen composable receives plain data
 * plus callbacks and keeps only local UI state, such as expanded flags or first-seen list copies.
 * TitleBar, addSourcesSection and the ranking text helpers are shared by those screens.
 */
package app.customfeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelLazy
import app.support.IntentExtras.getNavFromExtra
import app.support.IntentExtras.getSectionExtra
import app.support.IntentExtras.putNavFromExtra
import app.support.IntentExtras.putSectionExtra
import app.ui.theme.FLTheme
import eb.BoardRanking
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import flipboard.core.R
import flipboard.service.Section
import typography.TextStyles
import ui.button.FLButtonDefaults
import ui.button.flButton
import ui.button.flButtonWithLoading
import ui.button.flIconButtonVector
import ui.core.textfield.FLTextFieldDefaults
import ui.dialog.showAlertDialog
import ui.dialog.DialogButtonStyle
import ui.images.UserAvatar

/**
 * Presenter for the Custom Feed Wizard
 */
class CustomFeedPresenter(
    internal val activity: ComponentActivity,
    section: Section?,
    navFrom: String,
) : Presenter {

    /**
     * Both entry points, start and launch, go through getIntent, so every launch carries the same
     * two extras that createFromIntent reads back.
     */
    companion object {
        /**
         * Rebuilds the presenter on the hosting activity's side. A missing section extra gives
         * null, which leaves the view model uninitialised for editing and so starts a new feed. A
         * missing navFrom extra falls back to "unknown".
         */
        fun createFromIntent(activity: ComponentActivity, intent: Intent): CustomFeedPresenter =
            CustomFeedPresenter(
                activity = activity,
                section = intent.getSectionExtra(),
                navFrom = intent.getNavFromExtra() ?: "unknown",
            )

        /**
         * Opens the wizard for a brand-new feed. The section is passed as null, so init skips
         * initializeFeedEditing.
         */
        fun start(context: Context, navFrom: String) {
            // Context may be any Context; the intent is built here and started immediately.
            val intent = getIntent(
                context = context,
                section = null,
                navFrom = navFrom,
            )
            // Starts the activity directly, with no result expected back from it.
            context.startActivity(intent)
        }

        /**
         * Opens the wizard to edit an existing feed. The non-null section ends up in
         * initializeFeedEditing once createFromIntent runs.
         */
        fun launch(context: Context, section: Section, navFrom: String) {
            // Same intent shape as start; only the section extra differs.
            val intent = getIntent(
                context = context,
                section = section,
                navFrom = navFrom,
            )
            // Starts the activity directly, with no result expected back from it.
            context.startActivity(intent)
        }

        /**
         * Builds the bridge-activity intent for the CustomFeeds presenter type and stores the
         * section, which may be null, and the navFrom value as extras.
         */
        private fun getIntent(context: Context, section: Section?, navFrom: String): Intent {
            // The presenter type is what tells the bridge activity which presenter to build for
            // this intent.
            val presenterType = PresenterType.CustomFeeds
            // The bridge activity's own factory creates the base intent, and the extras are added
            // on top of it.
            val intent = ComposeBridgeActivity.createIntent(context, presenterType)

            // Called even when section is null, so start and launch share one path.
            intent.putSectionExtra(section)
            // Read back by getNavFromExtra in createFromIntent.
            intent.putNavFromExtra(navFrom)
            // The same Intent instance, now carrying both extras, is handed to startActivity by
            // the caller.
            return intent
        }

        /** The "show me content with" section's expanded flag. */
        internal fun readFlag(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Plain setter for the "show me content with" flag. Writing the MutableState triggers
         * recomposition of any reader.
         */
        internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
            // Assigning value is what notifies Compose readers of the change.
            state.value = value
        }

        /** The "don't show me content with" section's expanded flag. */
        internal fun readFlagAlt(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Plain setter for the "don't show me content with" flag, with the same behaviour as
         * writeFlag.
         */
        internal fun writeFlagAlt(state: MutableState<Boolean>, value: Boolean) {
            // Assigning value is what notifies Compose readers of the change.
            state.value = value
        }
    }

    /**
     * Resolved lazily on first access through providers built from the activity, so the ViewModel
     * belongs to the activity's store and is shared with anything else using that store. The init
     * block touches it only when a section is given.
     */
    internal val viewModel: CustomFeedViewModel by ViewModelLazy(
        CustomFeedViewModel::class,
        ViewModelStoreProvider(activity),
        DefaultViewModelFactoryProvider(activity),
        CreationExtrasProvider(null, activity),
    )

    /**
     * Runs at construction, before any composition, so the first frame of an edit session already
     * reflects the existing feed.
     */
    init {
        // A null section means a new feed, and the view model is left in its default state.
        section?.let { viewModel.initializeFeedEditing(it) }
    }

    /**
     * Handed to the host through the Presenter contract.
     */
    override val lifecycleObserver: LifecycleObserver? = LifecycleObserverAdapter()

    /**
     * Collects four view model flows as Compose State and passes the State objects themselves, not
     * their values, to ContentStateRenderer, so reads happen wherever the renderer uses them.
     */
    @Composable
    override fun Content() {
        // collectAsState starts from each flow's current value and recomposes readers on every
        // emission.
        val searchBarText = viewModel.searchTextFlow.collectAsState()
        // Each collectAsState call holds its own State; the four are independent.
        val feedSources = viewModel.feedSourcesFlow.collectAsState()
        // Passed through to the renderer as a State object, not a value.
        val filterSources = viewModel.filterSourcesFlow.collectAsState()
        // Passed through to the renderer as a State object, not a value.
        val filteredSources = viewModel.filteredSourcesFlow.collectAsState()
        // The theme wraps the whole wizard, so every screen below inherits its colours and
        // typography.
        FLTheme {
            // The animation is keyed on viewModel.screen. Each change of that value animates to
            // the content built for the new step, and the renderer is invoked with the
            // AnimatedContent scope and that step.
            AnimatedContent(
                targetState = viewModel.screen,
                label = "customfeedPageAnimator",
                content = { step -> ContentStateRenderer(
                    this@CustomFeedPresenter,
                    feedSources,
                    filterSources,
                    filteredSources,
                    searchBarText,
                )(this, step) },
            )
        }
    }

    /**
     * Shows the chosen sources for review. The Add button calls onAddClicked; the back arrow and
     * the system back both call onBackClicked.
     */
    @Composable
    internal fun ReviewSourcesScreen(
        sources: List<FeedSource>,
        onSourceToggled: (FeedSource, Boolean) -> Unit,
        onAddClicked: () -> Unit,
        onBackClicked: () -> Unit,
    ) {
        // Copy of the sources taken on first composition
        val sourceList = remember { mutableListOf<FeedSource>().apply { addAll(sources) } }

        // Full-size column: title bar on top, the source list filling the rest.
        Column(modifier = Modifier.fillMaxSize()) {
            // isLoading is fixed to false here, and the back icon is an arrow because
            // showCloseIcon is false.
            TitleBar(
                title = "Review Sources",
                isLoading = false,
                doneText = "Add",
                isDoneEnabled = true,
                showCloseIcon = false,
                onBackClick = onBackClicked,
                onDoneClick = onAddClicked,
            )

            // The list draws on the surface_primary colour and takes its items from
            // SourceSectionsContent, built over the remembered copy rather than the live
            // parameter.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(com.flipboard.ui.core.R.color.surface_primary)),
                state = rememberLazyListState(),
                content = SourceSectionsContent(sourceList, onSourceToggled),
            )
        }

        // The remember is keyed on onBackClicked, so the CallbackInvoker is rebuilt only when a
        // different callback arrives.
        BackHandler(onBack = remember(onBackClicked) { CallbackInvoker(onBackClicked) })
    }

    /**
     * A Custom Feed can have many sources to provide content. These sources include Topics,
     * Magazines and Profiles. This section is a summary of the sources that currently make up
     * the custom feed.
     */
    @Composable
    internal fun SourcesCollapsedSummary(modifier: Modifier, hasSources: Boolean, sources: List<FeedSource>) {
        // The summary is built only when there are sources and the flag passed in is true;
        // otherwise a fixed prompt is shown. Sources are split into topics, magazines and
        // profiles, and any other type is left out of the text.
        val summary = if (sources.isNotEmpty() && hasSources) {
            // Accumulated piece by piece: topics, then magazines, then profiles, then the fixed
            // closing sentence.
            var text = ""
            // The three filters keep the list order within each type.
            val topics = sources.filter { it.sourceType == FeedSourceType.Topic }
            // Magazines are only counted in the text, never named.
            val magazines = sources.filter { it.sourceType == FeedSourceType.Magazine }
            // Profiles are only counted in the text, never named.
            val profiles = sources.filter { it.sourceType == FeedSourceType.Profile }

            // Example with topics a, b and c: "#a, ", "#b, ", then "and #c". With topics a through
            // e: "#a, #b, #c, and 2 other topics". With two topics: "#a, #b".
            if (topics.isNotEmpty()) {
                // size is the full topic count, not the three that are shown.
                val size = topics.size
                // At most three topics are named, the rest are counted
                topics.take(3).forEachIndexed { index, topic ->
                    if (index == 2 && size == 3) {
                        // Added only when exactly three topics exist and the third is being
                        // written.
                        text += "and "
                    }
                    // Each named topic gets a leading '#'.
                    text += "#${topic.title}"
                    // A comma follows each named topic except the last one overall. With more than
                    // three topics the third also gets a comma, before the "and N other topics"
                    // tail.
                    if (index < size - 1) text += ", "
                }
                // The tail counts the topics beyond the first three.
                if (topics.size > 3) {
                    // For five topics this adds "and 2 other topics".
                    text += "and ${topics.size - 3} other topics"
                }
                // Ends the topic clause with a period when nothing else follows, otherwise with a
                // comma.
                val endToken = if (profiles.isEmpty() && magazines.isEmpty()) {
                    ". "
                } else {
                    ", "
                }
                // The end token is appended once, after the whole topic clause.
                text += endToken
            }

            // Magazines are counted, with "1 magazine " for one and "N magazines " otherwise. A
            // comma follows when profiles come next, otherwise a period.
            if (magazines.isNotEmpty()) {
                // The singular form is used only when the count is exactly one.
                val magCount = if (magazines.size == 1) "1 magazine " else "${magazines.size} magazines "
                // The count text is appended before the separator.
                text += magCount
                // The separator depends only on whether profiles follow.
                val postfix = if (profiles.isNotEmpty()) ", " else ". "
                // The separator is appended after the count text.
                text += postfix
            }

            // "as well as " is inserted only when an earlier clause exists. Example: two topics
            // and one profile give "#a, #b, as well as 1 user profile. ".
            if (profiles.isNotEmpty()) {
                // Any earlier topic or magazine clause triggers the joining phrase.
                if (magazines.isNotEmpty() || topics.isNotEmpty()) {
                    // Appended before the profile count.
                    text += "as well as "
                }
                // The profile clause always ends with a period because it is the last clause.
                val plural = if (profiles.size == 1) "1 user profile. " else "${profiles.size} user profiles. "
                // The profile clause is appended after any joining phrase.
                text += plural
            }

            // Appended in every branch that builds a list summary.
            text += "Click here for more details."
            // The built text is the value of the if branch.
            text
        } else {
            "Select topics, profiles, or other sources that will provide content for your custom feed"
        }
        // Colour follows the flag passed in, not whether the list is empty, so a prompt with the
        // flag true is drawn in the primary colour.
        Text(
            text = summary,
            modifier = modifier,
            color = if (hasSources) {
                // Primary text colour when the flag is true.
                colorResource(com.flipboard.ui.core.R.color.text_primary)
            } else {
                // Dim text colour when the flag is false.
                colorResource(com.flipboard.ui.core.R.color.text_dim)
            },
            style = TextStyles.Body.regular,
        )
    }

    /**
     * A Custom Feed can have many filters applied to it. This section is a summary of the
     * filters that are currently set on the custom feed.
     */
    @Composable
    internal fun FiltersCollapsedSummary(modifier: Modifier, hasFilters: Boolean, filters: List<FilteredFeedSource>) {
        // Counts the filters as given. For example, three filters read "3 filters set on your
        // custom feed. ...". With no filters, or with the flag false, an explanatory paragraph is
        // shown instead.
        val summary = if (filters.isNotEmpty() && hasFilters) {
            "${filters.size} filters set on your custom feed. Click here for more details."
        } else {
            "Your custom feed will consist of all the content from the sources you\u2019ve selected.\n\nBy adding filters, you can refine and tailor the content to exactly what you want to see."
        }
        // As with the sources summary, the colour depends on the flag only.
        Text(
            text = summary,
            modifier = modifier,
            color = if (hasFilters) {
                // Primary text colour when the flag is true.
                colorResource(com.flipboard.ui.core.R.color.text_primary)
            } else {
                // Dim text colour when the flag is false.
                colorResource(com.flipboard.ui.core.R.color.text_dim)
            },
            style = TextStyles.Body.regular,
        )
    }

    /**
     * Loading placeholder shown while source search runs, with rows for topics, magazines and
     * profiles.
     */
    @Composable
    internal fun SelectSourcesLoadingContent() {
        // The order of the list is the order the placeholder sections are laid out.
        SourcesLoadingContent(
            sourceTypes = listOf(FeedSourceType.Topic, FeedSourceType.Magazine, FeedSourceType.Profile),
        )
    }

    /**
     * Shows the message in a single 48dp-tall centred row. Callers prefix it with "ERROR: ".
     */
    @Composable
    internal fun SelectSourcesErrorContent(error: String) {
        // The text is centred across the full width.
        Text(
            text = error,
            modifier = Modifier
                .height(48.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colorResource(com.flipboard.ui.core.R.color.text_primary),
            textAlign = TextAlign.Center,
            style = TextStyles.Title.regular,
        )
    }

    /**
     * Loading placeholder for the filter search. It uses Domain in place of Magazine, matching the
     * topics/websites/profiles sections of AddFiltersScreen.
     */
    @Composable
    internal fun AddFiltersLoadingContent() {
        // The order of the list is the order the placeholder sections are laid out.
        SourcesLoadingContent(
            sourceTypes = listOf(FeedSourceType.Topic, FeedSourceType.Domain, FeedSourceType.Profile),
        )
    }

    /**
     * Edits filters and the sort order. Save, the back arrow and the system back all call
     * onSaveClicked, so leaving this screen by any of these routes saves.
     */
    @Composable
    internal fun ReviewFiltersScreen(
        filters: List<FilteredFeedSource>,
        landingPageRanking: BoardRanking,
        onRankingSelected: (BoardRanking) -> Unit,
        onFilterSelected: (FilteredFeedSource, Boolean) -> Unit,
        onRemoveFilter: (FilterType) -> Unit,
        onSaveClicked: () -> Unit,
    ) {
        // Copy of the filters taken on first composition
        val filtersList = remember { mutableListOf<FilteredFeedSource>().apply { addAll(filters) } }
        // Held at screen level and passed to ReviewFilterItems, so the flag lives as long as this
        // screen stays in composition.
        val filterTypeSelected = remember { mutableStateOf(false) }
        // Whether the rankings dialog is shown. It is owned here alongside filterTypeSelected and
        // passed to the item builder.
        val rankingsDialogDisplayed = remember { mutableStateOf(false) }

        // A Box around the column lets later layers stack over the list.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // isLoading keeps its default of false, and the back icon is an arrow.
                TitleBar(
                    title = "Edit Filters and Sorting",
                    doneText = "Save",
                    isDoneEnabled = true,
                    showCloseIcon = false,
                    onBackClick = onSaveClicked,
                    onDoneClick = onSaveClicked,
                )

                // All remembered state, the filters copy and the ranking callbacks go to
                // ReviewFilterItems, which builds the list items.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = rememberLazyListState(),
                    content = ReviewFilterItems(
                        filtersList,
                        onFilterSelected,
                        this@CustomFeedPresenter,
                        landingPageRanking,
                        onRankingSelected,
                        filterTypeSelected,
                        onRemoveFilter,
                        rankingsDialogDisplayed,
                    ),
                )
            }
        }

        // Keyed on onSaveClicked, so the back handler's wrapper is recreated only when the save
        // callback changes.
        BackHandler(onBack = remember(onSaveClicked) { RunCallbackTwo(onSaveClicked) })
    }

    /**
     * ExposedDropdownMenuBox is experimental Material API, hence the opt-in.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    internal fun LandingPageRankingOption(
        ranking: BoardRanking,
        onRankingSelected: (BoardRanking) -> Unit,
    ) {
        // Open/closed state of the dropdown. It starts closed and is local to this option.
        val expanded = remember { mutableStateOf(false) }
        // The Box supplies the padding around the dropdown.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        ) {
            // The menu reads expanded.value and writes through ToggleFlagAction, built once
            // because remember has no key. RankingDropdown gets the same state plus the current
            // ranking and is invoked with the menu box scope.
            ExposedDropdownMenuBox(
                expanded = expanded.value,
                onExpandedChange = remember { ToggleFlagAction(expanded) },
                modifier = Modifier.fillMaxWidth(),
                content = { RankingDropdown(expanded, this@CustomFeedPresenter, ranking, onRankingSelected)(this) },
            )
        }
    }

    /**
     * Main wizard page with three stacked parts: title, sources, then optional filters. Each part
     * unlocks in turn; sources need a title or existing sources, and filters need sources. Which
     * part shows an expanded list follows feedTitleState.selectedSection.
     */
    @Composable
    internal fun LandingScreen(
        feedTitleState: FeedEditorState,
        isSaving: Boolean,
        feedTitle: String,
        authorName: String,
        authorImageUrl: String,
        landingPageRanking: BoardRanking,
        sources: List<FeedSource>,
        filters: List<FilteredFeedSource>,
        onNavigate: (FeedSetupStep) -> Unit,
        onSourceSelected: (FeedSource) -> Unit,
        onTitleChanged: (String) -> Unit,
        onTitleSubmitted: () -> Unit,
        onSectionSelected: (SelectedSection) -> Unit,
        onBackClicked: () -> Unit,
        onDoneClicked: () -> Unit,
    ) {
        // The column fills the width and stacks the three parts top to bottom.
        Column(modifier = Modifier.fillMaxWidth()) {
            // The close icon marks this as the exit point. Finish shows a spinner while isSaving
            // and is enabled by isSaveEnabled.
            TitleBar(
                title = "",
                isLoading = isSaving,
                doneText = "Finish",
                isDoneEnabled = feedTitleState.isSaveEnabled,
                showCloseIcon = true,
                onBackClick = onBackClicked,
                onDoneClick = onDoneClicked,
            )

            // The focus manager is handed to the focus and click actions below so they can clear
            // focus from the title field.
            val focusManager = LocalFocusManager.current
            // FocusRequester, a helper class that allows us to programmatically have the focus go to a Compose element
            val feedTitleFocusRequester = remember { FocusRequester() }

            // The title field takes the remaining width and the SET/EDIT button sits at the end of
            // the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Keyboard Done and Next, focus changes and the button all receive
                // onTitleSubmitted together with onSectionSelected and the focus manager, so
                // submitting the title can move selection and focus together.
                FeedFieldEntry(
                    modifier = Modifier
                        .weight(1f, fill = true)
                        .height(60.dp),
                    value = feedTitle,
                    onValueChange = onTitleChanged,
                    textStyle = TextStyles.Label.regular,
                    colors = FLTextFieldDefaults.textFieldColors(),
                    placeholderText = "Title",
                    focusRequester = feedTitleFocusRequester,
                    onFocusChanged = FocusChangeHandler(
                        feedTitleState,
                        onSectionSelected,
                        feedTitle,
                        onTitleSubmitted,
                        focusManager,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = SortOnClickAction(onTitleSubmitted, focusManager, onSectionSelected),
                        onNext = ClearFocusAction(onTitleSubmitted, focusManager, onSectionSelected),
                    ),
                )

                // The title is editable while its step is active or while no title is set yet
                val isEditingTitle = feedTitleState.selectedSection == SelectedSection.EditTitle || !feedTitleState.hasTitle
                // Starts as "SET" in primary colours until a title exists, then turns secondary.
                // While the title step is selected it keeps reading "SET".
                flButton(
                    text = if (isEditingTitle) "SET" else "EDIT",
                    onClick = TitleEditAction(
                        isEditingTitle,
                        onTitleSubmitted,
                        focusManager,
                        onSectionSelected,
                        feedTitleFocusRequester,
                    ),
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(horizontal = 4.dp),
                    enabled = true,
                    colors = if (feedTitleState.hasTitle) {
                        // Secondary colours once a title is set.
                        FLButtonDefaults.secondaryColors()
                    } else {
                        // Primary colours before any title is set.
                        FLButtonDefaults.primaryColors()
                    },
                )
            }

            // The author row replaces the "Name your custom feed" prompt once a title exists.
            if (feedTitleState.hasTitle) {
                // Avatar and author name share one vertically centred row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Leading spacer that indents the row.
                    Spacer(modifier = Modifier.width(16.dp))
                    // Avatar is 22dp and built from the author's display name and image URL.
                    UserAvatar(
                        size = 22.dp,
                        userDisplayName = authorName,
                        imageUrl = authorImageUrl,
                    )
                    // Gap between avatar and name.
                    Spacer(modifier = Modifier.width(4.dp))
                    // The column takes the remaining width so long names are clipped by the
                    // ellipsis below.
                    Column(modifier = Modifier.weight(1f)) {
                        // A single line, ellipsised when too long.
                        Text(
                            text = authorName,
                            color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyles.Title.small,
                        )
                    }
                }
            } else {
                // Tapping the prompt moves focus into the title field through the remembered
                // requester; the action is built once.
                Text(
                    text = "Name your custom feed",
                    modifier = Modifier
                        .padding(start = 24.dp, end = 8.dp)
                        .clickable(onClick = remember { FocusRequestAction(feedTitleFocusRequester) }),
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                    style = TextStyles.Body.emphasized,
                )
            }

            // Vertical gap before the sources part.
            Spacer(modifier = Modifier.height(16.dp))

            // Sources unlock once a title exists or sources are already present, for instance when
            // an existing feed is being edited.
            val sourcesEnabled = feedTitleState.hasTitle || feedTitleState.hasSources
            // Header row for the sources part.
            Row(modifier = Modifier.fillMaxWidth()) {
                // Clickable only while enabled, and dimmed otherwise.
                Text(
                    text = "Sources",
                    modifier = Modifier
                        .weight(1f, fill = true)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable(
                            enabled = sourcesEnabled,
                            onClick = SourcesClickAction(focusManager, onSectionSelected),
                        ),
                    color = if (sourcesEnabled) {
                        // Primary text colour while the sources part is enabled.
                        colorResource(com.flipboard.ui.core.R.color.text_primary)
                    } else {
                        // Dim text colour while the sources part is disabled.
                        colorResource(com.flipboard.ui.core.R.color.text_dim)
                    },
                    style = TextStyles.Label.regular,
                )
                // The SELECT/EDIT button appears only when the part is enabled.
                if (sourcesEnabled) {
                    // Reads "SELECT" in primary colours until sources exist, then "EDIT" in
                    // secondary colours.
                    flButton(
                        text = if (feedTitleState.hasSources) "EDIT" else "SELECT",
                        onClick = remember(feedTitleState, onNavigate) {
                            // Keyed on feedTitleState too, so the action is rebuilt whenever that
                            // state object changes.
                            ReviewOrAddSourcesAction(feedTitleState, onNavigate)
                        },
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        enabled = true,
                        colors = if (!feedTitleState.hasSources) {
                            // Primary colours while no sources are chosen.
                            FLButtonDefaults.primaryColors()
                        } else {
                            // Secondary colours once sources exist.
                            FLButtonDefaults.secondaryColors()
                        },
                    )
                }
            }

            // Expands into the full list only when Sources is the selected section, the list is
            // non-empty and the part is enabled; otherwise the collapsed summary is shown.
            if (feedTitleState.selectedSection == SelectedSection.Sources && sources.isNotEmpty() && sourcesEnabled) {
                // weight with fill = false lets the list shrink to its content but never grow past
                // the space left.
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, fill = false)
                        .background(colorResource(com.flipboard.ui.core.R.color.surface_primary)),
                    state = rememberLazyListState(),
                ) {
                    // Sections are added in the order topics, RSS feeds, magazines, profiles. Each
                    // is skipped when it has no sources, and each is selectable.
                    addSourcesSection(sources, FeedSourceType.Topic, true, onSourceSelected)
                    // RSS feeds come second, before magazines.
                    addSourcesSection(sources, FeedSourceType.RssFeed, true, onSourceSelected)
                    // Magazines use the two-column grid.
                    addSourcesSection(sources, FeedSourceType.Magazine, true, onSourceSelected)
                    // Profiles come last.
                    addSourcesSection(sources, FeedSourceType.Profile, true, onSourceSelected)
                }
            } else {
                // hasSources receives sourcesEnabled, not whether sources exist. So with a title
                // but no sources the prompt is drawn in the primary colour, and it dims only when
                // there is neither a title nor a source.
                SourcesCollapsedSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(
                            enabled = sourcesEnabled,
                            onClick = SourcesSelectAction(focusManager, onSectionSelected),
                        ),
                    hasSources = sourcesEnabled,
                    sources = sources,
                )
            }

            // Vertical gap before the filters part.
            Spacer(modifier = Modifier.height(16.dp))

            // Filters unlock only once sources exist; a title alone is not enough.
            val filtersEnabled = feedTitleState.hasSources
            // Header row for the filters part.
            Row {
                // Clickable only while enabled, and dimmed otherwise.
                Text(
                    text = "Filters (optional)",
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .weight(1f, fill = true)
                        .clickable(
                            enabled = filtersEnabled,
                            onClick = FiltersSelectAction(focusManager, onSectionSelected),
                        ),
                    color = if (filtersEnabled) {
                        // Primary text colour while the filters part is enabled.
                        colorResource(com.flipboard.ui.core.R.color.text_primary)
                    } else {
                        // Dim text colour while the filters part is disabled.
                        colorResource(com.flipboard.ui.core.R.color.text_dim)
                    },
                    style = TextStyles.Label.regular,
                )
                // The ADD/EDIT button appears only when the part is enabled.
                if (filtersEnabled) {
                    // Reads "ADD" in primary colours while no filters exist, otherwise "EDIT" in
                    // secondary colours.
                    flButton(
                        text = if (filters.isEmpty()) "ADD" else "EDIT",
                        onClick = remember(onNavigate) { ReviewFiltersAction(onNavigate) },
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        colors = if (filters.isEmpty()) {
                            // Primary colours while there are no filters.
                            FLButtonDefaults.primaryColors()
                        } else {
                            // Secondary colours once filters exist.
                            FLButtonDefaults.secondaryColors()
                        },
                    )
                }
            }

            // Unlike the sources part, there is no emptiness check, so selecting Filters expands
            // the list even when filters is empty.
            if (feedTitleState.selectedSection == SelectedSection.Filters && filtersEnabled) {
                // The list fills the width but, with fill = false, takes only the height it needs.
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .background(colorResource(com.flipboard.ui.core.R.color.surface_primary)),
                    state = rememberLazyListState(),
                    content = LandingScreenContent(
                        filters,
                        this@CustomFeedPresenter,
                        landingPageRanking,
                        onSourceSelected,
                    ),
                )
            } else {
                // hasFilters receives filtersEnabled, so the text colour follows whether sources
                // exist rather than whether filters exist.
                FiltersCollapsedSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(
                            enabled = filtersEnabled,
                            onClick = FiltersOpenAction(focusManager, onSectionSelected),
                        ),
                    hasFilters = filtersEnabled,
                    filters = filters,
                )
            }
        }

        // The system back goes to the same onBackClicked as the close icon.
        BackHandler(onBack = remember(onBackClicked) { RunActionOne(onBackClicked) })
    }

    /**
     * A Custom Feed can have many sources to provide content. These sources include Topics,
     * Magazines and Profiles. Sources are added by searching for them in the search bar, and then
     * selecting them from the list of suggestions that appear below the search bar.
     */
    @Composable
    internal fun AddSourcesScreen(
        searchBarText: String,
        uiState: SourceSearchState,
        sourceSuggestions: List<FeedSource>,
        sourceSearchResults: List<FeedSource>,
        onSourceSelected: (FeedSource, Boolean) -> Unit,
        onQueryClicked: (String) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDoneButtonClicked: () -> Unit,
    ) {
        // The search results sit below the title bar and search bar.
        Column(modifier = Modifier.fillMaxSize()) {
            // Layout:
            //   - TitleBar
            //   - SearchBar
            TitleBar(
                title = "Customize your Feed",
                doneText = "Done",
                isDoneEnabled = true,
                showCloseIcon = true,
                onBackClick = onDoneButtonClicked,
                onDoneClick = onDoneButtonClicked,
            )

            // Typing, clearing and the shown text are all owned by the caller; the bar holds no
            // text state of its own.
            SearchBar(
                searchBarText = searchBarText,
                onValueChanged = onSearchBarTextChanged,
                onClearClicked = onSearchBarCleared,
            )

            // Crossfades between loading, error and result layouts. The lambda's uiState is the
            // state this slot renders, which during a fade can be the outgoing one rather than the
            // parameter.
            Crossfade(
                targetState = uiState,
                label = "customfeedCrossFadeAnimation",
            ) { uiState ->
                when (uiState) {
                    // Loading is matched as a value, while Error and Results are matched by type.
                    SourceSearchState.Loading -> SelectSourcesLoadingContent()
                    is SourceSearchState.Error -> SelectSourcesErrorContent("ERROR: ${uiState.message}")
                    is SourceSearchState.Results -> {
                        // Within Results, a Cleared state shows the suggestions, a Loaded state
                        // shows the search results, and any other state shows an empty list.
                        val sourceList = if (uiState is SourceSearchState.Cleared) {
                            // Suggestions are shown before any query.
                            sourceSuggestions
                        } else if (uiState is SourceSearchState.Loaded) {
                            // Search results are shown after a query completes.
                            sourceSearchResults
                        } else {
                            // Any other result state renders no items.
                            emptyList()
                        }
                        // The four expanded flags are remembered inside the crossfade slot rather
                        // than at screen level, and all start collapsed.
                        val topicsExpanded = remember { mutableStateOf(false) }
                        // Expanded flag for the RSS feeds section.
                        val rssFeedsExpanded = remember { mutableStateOf(false) }
                        // Expanded flag for the magazines section.
                        val magazinesExpanded = remember { mutableStateOf(false) }
                        // Expanded flag for the profiles section.
                        val profilesExpanded = remember { mutableStateOf(false) }

                        // The item builder gets the list, each section's expanded flag, the
                        // current query and the query and selection callbacks.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState(),
                            content = AddSourceSections(
                                uiState,
                                sourceList,
                                onSourceSelected,
                                topicsExpanded,
                                rssFeedsExpanded,
                                searchBarText,
                                onQueryClicked,
                                magazinesExpanded,
                                profilesExpanded,
                            ),
                        )
                    }
                    else -> {}
                }
            }
        }

        // The system back is routed to onDoneButtonClicked, the same as Done and the close icon.
        BackHandler(onBack = remember(onDoneButtonClicked) { RunCallbackThree(onDoneButtonClicked) })
    }

    /**
     * Searches for sources to use as filters. The title shows whether the filter includes or
     * excludes, and Done, back and the system back all finish through onDoneButtonClicked.
     */
    @Composable
    fun AddFiltersScreen(
        addFiltersState: FilterState,
        filterSuggestionSources: List<FeedSource>,
        filterSearchSources: List<FeedSource>,
        searchBarText: String,
        onSourceSelected: (FilterType, FeedSource, Boolean) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDoneButtonClicked: () -> Unit,
    ) {
        // The when is exhaustive over the two filter types, so a new type would have to be handled
        // here.
        val title = when (addFiltersState.filterType) {
            // Title for an inclusive filter.
            FilterType.Inclusive -> "Show me content with:"
            // Title for an exclusive filter.
            FilterType.Exclusive -> "Don't show me content with:"
        }

        // Same layout as the source search screen: title bar, search bar, then the crossfaded
        // results.
        Column(modifier = Modifier.fillMaxSize()) {
            // The back icon is an arrow because showCloseIcon is false.
            TitleBar(
                title = title,
                doneText = "Done",
                isDoneEnabled = true,
                showCloseIcon = false,
                onBackClick = onDoneButtonClicked,
                onDoneClick = onDoneButtonClicked,
            )

            // Typing, clearing and the shown text are all owned by the caller; the bar holds no
            // text state of its own.
            SearchBar(
                searchBarText = searchBarText,
                onValueChanged = onSearchBarTextChanged,
                onClearClicked = onSearchBarCleared,
            )

            // The crossfade is keyed on the whole filter state object, so any change to it counts
            // as a new target.
            Crossfade(
                targetState = addFiltersState,
                label = "selectFilterTopicScreenAnimation",
            ) { uiState ->
                when (uiState) {
                    is FilterState.Loading -> AddFiltersLoadingContent()
                    is FilterState.Error -> SelectSourcesErrorContent("ERROR: ${uiState.message}")
                    is FilterState.Results -> {
                        // The choice checks the addFiltersState parameter: Idle shows the
                        // suggestions, and any other state shows the search results.
                        val sources = if (addFiltersState is FilterState.Idle) {
                            // Suggestions are shown while idle.
                            filterSuggestionSources
                        } else {
                            // Search results are shown in every non-idle result state.
                            filterSearchSources
                        }
                        // Expanded flags for topics, websites and profiles are remembered inside
                        // the crossfade slot and start collapsed.
                        val topicsExpanded = remember { mutableStateOf(false) }
                        // Expanded flag for the websites section.
                        val websitesExpanded = remember { mutableStateOf(false) }
                        // Expanded flag for the profiles section.
                        val profilesExpanded = remember { mutableStateOf(false) }

                        // The filter state is passed along so the sections can build their
                        // selection calls.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState(),
                            content = TopicsWebsitesProfilesSection(
                                sources,
                                topicsExpanded,
                                onSourceSelected,
                                addFiltersState,
                                websitesExpanded,
                                profilesExpanded,
                            ),
                        )
                    }
                    else -> {}
                }
            }
        }

        // The system back finishes through onDoneButtonClicked, like Done.
        BackHandler(onBack = remember(onDoneButtonClicked) { RunCallbackOne(onDoneButtonClicked) })
    }

    /**
     * Confirms leaving with unsaved changes. The dismiss request and STAY both call onStayClicked,
     * so only the EXIT button calls onExitClicked.
     */
    @Composable
    internal fun ShowLoseChangesOnExitDialog(
        isEditMode: Boolean,
        onStayClicked: () -> Unit,
        onExitClicked: () -> Unit,
    ) {
        // The confirm slot holds STAY and the dismiss slot holds EXIT, so the emphasis follows the
        // dialog's confirm/dismiss roles.
        showAlertDialog(
            onDismissRequest = onStayClicked,
            confirmText = "STAY",
            onConfirmClick = onStayClicked,
            dismissText = "EXIT",
            onDismissClick = onExitClicked,
            buttonStyle = DialogButtonStyle.standard(),
            content = { ExitDialogContent(isEditMode)() },
        )
    }

    /**
     * Shared header with three parts: an optional back or close icon, a centred title, and a done
     * button that can show a loading state.
     */
    @Composable
    internal fun TitleBar(
        title: String,
        isLoading: Boolean = false,
        doneText: String,
        isDoneEnabled: Boolean,
        showCloseIcon: Boolean,
        onBackClick: (() -> Unit)?,
        onDoneClick: () -> Unit,
    ) {
        // The header has a fixed 64dp height with 4dp of vertical padding.
        Row(
            modifier = Modifier
                .height(64.dp)
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onBackClick leaves the leading icon out altogether, so the title shifts left.
            if (onBackClick != null) {
                // Shows a close icon when showCloseIcon is true, otherwise a back arrow.
                flIconButtonVector(
                    if (showCloseIcon) Icons.Filled.Close else Icons.Filled.ArrowBack,
                    onBackClick,
                    tint = colorResource(com.flipboard.ui.core.R.color.text_primary),
                )
            }
            // weight 1 makes the title take all space between icon and button, and centres it
            // there.
            Text(
                text = title,
                modifier = Modifier.weight(1f, fill = true),
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                textAlign = TextAlign.Center,
                style = TextStyles.Title.regular,
            )
            // Disabled when isDoneEnabled is false; isLoading is passed through to the button.
            flButtonWithLoading(
                text = doneText,
                onClick = onDoneClick,
                modifier = Modifier.padding(end = 16.dp),
                isLoading = isLoading,
                enabled = isDoneEnabled,
            )
        }
    }

    /** Adds a titled section with the sources of the given type, if there are any. */
    internal fun LazyListScope.addSourcesSection(
        sources: List<FeedSource>,
        sourceType: FeedSourceType,
        isSelectable: Boolean,
        onSourceClick: (FeedSource) -> Unit,
    ) {
        // Keeps only sources of the given type, preserving their order.
        val sectionSources = sources.filter { it.sourceType == sourceType }
        // The heading includes the count, for example "Topics (4)". Domain, Source and Unknown get
        // an empty heading.
        val title = when (sourceType) {
            // Heading for topics.
            FeedSourceType.Topic -> "Topics (${sectionSources.size})"
            // Heading for magazines.
            FeedSourceType.Magazine -> "Magazines (${sectionSources.size})"
            // Heading for profiles.
            FeedSourceType.Profile -> "Profiles (${sectionSources.size})"
            // These three types share the empty heading.
            FeedSourceType.Domain, FeedSourceType.Source, FeedSourceType.Unknown -> ""
            // Heading for RSS feeds.
            FeedSourceType.RssFeed -> "Rss Feeds (${sectionSources.size})"
        }
        // An empty type adds no items at all, not even its heading.
        if (sectionSources.isNotEmpty()) {
            // Magazines use the two-column grid with FeedSourceSelectHandler. All other types use
            // the single flow grid with FeedSourceToggleHandler.
            if (sourceType == FeedSourceType.Magazine) {
                // Two-column grid for magazines.
                sourceFlowTwoColumnGrid(
                    title,
                    sectionSources,
                    false,
                    isSelectable,
                    0,
                    sectionSources.size,
                    null,
                    onSourceClick = FeedSourceSelectHandler(onSourceClick),
                )
            } else {
                // Single flow grid for every type other than Magazine.
                sourceFlowGrid(
                    title,
                    sectionSources,
                    false,
                    isSelectable,
                    0,
                    sectionSources.size,
                    null,
                    onSourceClick = FeedSourceToggleHandler(onSourceClick),
                )
            }
        }
    }

    /**
     * Maps each ranking to its description string, looked up through the activity's resources. The
     * when is exhaustive over the two rankings.
     */
    internal fun rankingDescriptionOf(ranking: BoardRanking): String {
        // Each ranking maps to exactly one string resource.
        val descriptionRes = when (ranking) {
            // Personalised ranking maps to its description string.
            BoardRanking.personalized -> R.string.custom_feeds_sort_option_personalized_description
            // Age ranking maps to the most-recent description string.
            BoardRanking.age -> R.string.custom_feeds_sort_option_most_recent_description
        }
        // Resolved through the activity, so the text follows the activity's current locale
        // configuration.
        return activity.getString(descriptionRes)
    }

    /**
     * Maps each ranking to its title string in the same way as rankingDescriptionOf.
     */
    internal fun rankingTitleOf(ranking: BoardRanking): String {
        // Each ranking maps to exactly one string resource.
        val titleRes = when (ranking) {
            // Personalised ranking maps to its title string.
            BoardRanking.personalized -> R.string.custom_feeds_sort_option_personalized_title
            // Age ranking maps to the most-recent title string.
            BoardRanking.age -> R.string.custom_feeds_sort_option_most_recent_title
        }
        // Resolved through the activity's resources.
        return activity.getString(titleRes)
    }
}
