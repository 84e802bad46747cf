/*
 * Runs a search screen. A text box feeds a debounced typeahead, a submit path fetches categorized
 * results, and a tabbed pager displays them, with a ViewFlipper switching between the suggestions,
 * typeahead, loading and results views. Submitting hides the keyboard, shows the loading view,
 * requests categories and records the query among recent searches in preferences. Results are
 * rebuilt from scratch by applySearchResults, which first clears every tab through resetResults.
 * Social, story, profile, magazine and topic tabs load extra data lazily when their page is
 * selected. Mutable fields such as typeaheadQuery, suppressTypeahead, storyLoadPending,
 * thirdPartyAllowed and maxRowCount coordinate the typeahead, the submit path and these lazy
 * loads.
 */
package app.search.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.feed.Post
import flipboard.model.FeedItem
import serialization.BinaryDecoder
import rx.ObserverAdapter
import app.rx.SingleObserverAdapter
import rx.bindToView
import app.util.ColorUtils
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util2.AndroidUtils
import app.util2.PreferenceDelegates
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.LinkRouter
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.service.ConfigHolder
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * When interceptItemClick is non-null, clicked results are turned into Sections and handed to it
 * instead of opening a link, and the story tab is filled directly instead of being deferred.
 */
class SearchView2(internal val activity: FlipboardActivity, searchQuery: String?, hideBackButton: Boolean, private val interceptItemClick: ((Section) -> Unit)?) {
    @get:JvmName("rootView")
    val rootView: View
    private val searchInput: FLSearchEditText
    internal val spinner: ProgressBar
    private val backButton: ImageButton
    private val resultFlipper: ViewFlipper
    private val suggestionAdapter: SuggestionsView
    private val typeaheadAdapter: TypeaheadView
    private val loadingView: View
    internal val resultsAdapter: SearchResultsPagerAdapter
    private val resultsPager: ViewPager
    /**
     * Last trimmed query the typeahead acted on. A debounced emission equal to it triggers no
     * request. submitSearch sets it so the text it writes does not start a typeahead.
     */
    internal var typeaheadQuery: String = ""
    /**
     * Start of the current submitted search, used to compute elapsed time in navigation analytics.
     */
    private var searchStartTime: Long = System.currentTimeMillis() // in ms
    private var currentSection: Section? = null
    /**
     * One-shot flag raised before a programmatic setText. The next debounced emission is swallowed
     * and the flag is lowered.
     */
    internal var suppressTypeahead = false
    /**
     * Largest row count of any category seen in results. It only grows through maxOf, and
     * loadCategoryMore fetches more only while a tab's row count is at or below it.
     */
    private var maxRowCount: Int = 0


    /**
     * Gates searchThirdParty. It is cleared after a successful social load and set again on error
     * and by resetResults.
     */
    internal var thirdPartyAllowed = true
    /**
     * Remote id of the story section from the latest results, kept until the story tab is
     * selected.
     */
    private var storyLoadPending: String? = null
    internal var storyLoadEnabled = true
    /**
     * Subscription to the story section's updates, disposed by resetResults.
     */
    private var searchJob: Disposable? = null
    /**
     * Set each time a story load or load-more is started.
     */
    internal var lastLoadTime: Long = 0

    fun getRootView(): View {
        return rootView
    }

    internal val queryText: String get() = searchInput.text.toString()
    /**
     * Full social rows grouped by category title. Only the first three of each group are shown
     * until expandSocialResults consumes the entry.
     */
    internal val thirdPartyResults = mutableMapOf<String, List<SearchListItem>>()
    private var initialQuery = ""
    internal var submittedQuery = ""

    /**
     * Picks the starting tab from the query ('@' goes to profile, '#' to topic, otherwise the
     * first tab), scrolls every page to the top, clears all tabs, then rebuilds the first tab as
     * header, rows and optional More row for each category.
     */
    internal fun applySearchResults(query: String, originalQuery: String, resultsTimeTaken: Long, fromContext: String, categories: List<SearchResultCategory>?) {
        if (query.contains("@")) {
            resultsPager.setCurrentItem(resultsAdapter.positionForCategory("profile"), true)
        } else if (query.contains("#")) {
            resultsPager.setCurrentItem(resultsAdapter.positionForCategory("topic"), true)
        } else {
            resultsPager.setCurrentItem(0, true)
        }
        val pager = resultsPager
        for (i in 0 until pager.childCount) {
            // Every child of the pager is expected to be a RecyclerView; any other child would
            // make this cast throw.
            val rv = pager.getChildAt(i) as RecyclerView
            rv.scrollToPosition(0)
        }
        resetResults()

        var totalResults = 0
        var topResultFetched = false
        // With null or empty categories, each tab keeps the single EmptyItem that resetResults put
        // there.
        if (!(categories == null || categories.isEmpty())) {
            var topResultItem: SearchResultItem? = null
            val resultsFirstTabSections = arrayListOf<SearchListItem>()
            var tabCategories = categories
            if (!ConfigHolder.get().enableStorySearch) {
                tabCategories = tabCategories.filter { it.category != "story" }
            }

            for (category in tabCategories) {
                // The top_result category is also rendered as its own section. Its first item is
                // remembered so it can be merged into a later category of the same type.
                if (category.category == "top_result") {
                    topResultFetched = true
                    topResultItem = category.searchResultItems.firstOrNull()
                }

                val results = buildCategoryRows(category)
                // Example: top_result holds a magazine item whose type label is "magazine". When
                // the magazine category is reached, that row is put at index 0 of its rows and
                // topResultItem is cleared. Only categories after top_result in the list can
                // receive it.
                if (topResultItem != null && SearchAnalytics.typeLabels[topResultItem.feedType] == category.category) {
                    results.add(0, createResultRow(topResultItem))
                    topResultItem = null
                }

                if (results.isNotEmpty()) {
                    maxRowCount = maxOf(maxRowCount, results.size)
                    val index = resultsAdapter.positionForCategory(category.category)
                    // A category with no tab of its own (index -1) is shown only on the first tab.
                    val displayInTab = index != -1
                    // if there are results, add header for navigation to the follow on results
                    resultsFirstTabSections.add(SectionHeaderRow(category.categoryTitle, false))
                    resultsFirstTabSections.addAll(results)
                    totalResults += results.size

                    if (category.moreResult != null) {
                        // On the first tab, a category that has its own tab gets a MoreRowTopic.
                        // Otherwise it gets a MoreRowCategory carrying the moreResult.
                        val row = (if (displayInTab) {
                            MoreRowTopic(category.category, category.categoryTitle)
                        } else {
                            MoreRowCategory(category.category, category.categoryTitle, category.moreResult, false)
                        })
                        resultsFirstTabSections.add(row)
                        totalResults++
                    }
                    if (displayInTab) {
                        // Without an interceptor, story results are not placed now; only the first
                        // story item's remote id is stored for loadStorySection.
                        if (interceptItemClick == null && category.category == SearchResultItem.FEED_TYPE_STORY) {
                            // remember the story section, it is loaded when the story tab is selected
                            storyLoadPending = category.searchResultItems[0].remoteid.toString()
                        } else {
                            // results has already been copied into the first tab's list, so this
                            // More row goes only to the category's own tab.
                            if (category.moreResult != null) {
                                results.add(MoreRowCategory(category.category, category.categoryTitle, category.moreResult, false))
                            }
                            setTabRows(index, results)
                        }
                    }
                }
            }

            // A top result whose category never appeared after it becomes the only row of its
            // type's tab, if such a tab exists.
            if (topResultItem != null) {
                // add in a row for the top result when it was not merged into a category
                val feedType = topResultItem.feedType
                val category = SearchAnalytics.typeLabels[feedType]
                category?.let {
                    val index = resultsAdapter.positionForCategory(it)
                    if (index != -1) {
                        setTabRows(index, listOf(createResultRow(topResultItem)))
                    }
                }
            }
            // The first tab is written last, after every category has contributed to it.
            setTabRows(0, resultsFirstTabSections)
        }
        resultsAdapter.notifyDataSetChanged()
        SearchAnalytics.logSearchReceived(query, originalQuery, totalResults, "initial_search", if (topResultFetched) 1 else 0, fromContext, resultsTimeTaken, 1)
    }

    /**
     * lastIndex is the number of rows before the trailing row. Example: five results plus a
     * MoreRowCategory give rowCount 5, which is fetched if maxRowCount is at least 5. An empty tab
     * has no last item and does nothing.
     */
    internal fun loadCategoryMore(position: Int) {
        val section = resultsAdapter.tabItems[position]
        val lastItem = section.lastOrNull()
        val rowCount = section.lastIndex
        if (lastItem is MoreRowCategory && rowCount <= maxRowCount) {
            loadMoreResults(lastItem.category, lastItem.title, rowCount)
        }
    }

    internal fun buildCategoryRows(category: SearchResultCategory): MutableList<SearchListItem> {
        val results = arrayListOf<SearchListItem>()
        // Items with a null or empty title, including null items themselves, are filtered out
        // first, so the !! runs only on non-null items.
        results.addAll(category.searchResultItems.filter { it?.title.isNullOrEmpty().not() }.map {
            createResultRow(it!!)
        })
        return results
    }

    internal fun onResultClicked(position: Int, item: SearchResultItem) {
        // Without an interceptor, a keyword-search item switches to the story tab instead of
        // opening anything.
        if (interceptItemClick == null && item.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            // load story tab
            resultsPager.setCurrentItem(resultsAdapter.positionForCategory("story"), true)
            return
        }
        interceptItemClick?.let {
            val section = FlipboardManager.instance.currentUser.getOrCreateSection(item.remoteid.toString(), item.feedType, item.title, item.service, item.imageURL, false)
            it.invoke(section)
        } ?: LinkRouter.factory.fromItem(item).openLink(activity, "main_search")
        val index = resultsPager.currentItem
        val category = resultsAdapter.getPageTitle(index).toString()
        val resultsTimeTaken = System.currentTimeMillis() - searchStartTime
        // Position 0 on the first tab is a section header, so position 1 there is the first real
        // result.
        val topQuery = index == 0 && position == 1
        SearchAnalytics.logSearchNavigated(queryText, submittedQuery, position, item, if (topQuery) 1 else 0, category.lowercase(Locale.getDefault()) + "_tab", resultsTimeTaken)
    }

    internal fun logMoreClicked(moreContext: String) {
        SearchAnalytics.logSearchInteraction(queryText, submittedQuery, "more_" + moreContext)
    }

    /**
     * Appends a SpacerItem through the page adapter and asks FeedUpdater for more, but only while
     * the story tab is showing and the section is not local.
     */
    internal fun refreshStoryTab() {
        val section = currentSection ?: return
        val tabIndex = resultsAdapter.positionForCategory("story")
        val current = resultsPager.currentItem
        if (current == tabIndex && !section.isLocalSectionFlag) {
            resultsAdapter.adapterAt(tabIndex)?.let { resultsAdapter.tabItems[tabIndex] = it.addItems(listOf(SpacerItem())) }
            FeedUpdater.loadMoreForSection(section, false)
            lastLoadTime = System.currentTimeMillis()
        }
    }

    /**
     * Returns the view to a blank results state. It disposes the story subscription, forgets the
     * pending story id and section, re-enables social and story loads, and sets every tab to one
     * EmptyItem in both tabItems and any live page adapter.
     */
    private fun resetResults() {
        searchJob?.dispose()
        searchJob = null
        storyLoadPending = null
        currentSection = null

        thirdPartyAllowed = true
        storyLoadEnabled = true

        val count = resultsAdapter.count
        for (i in 0 until count) {
            val rows = listOf(EmptyItem())
            resultsAdapter.tabItems[i] = rows
            resultsAdapter.adapterAt(i)?.setItems(rows)
        }
    }

    internal fun submitSearch(rawQuery: String, fromContext: String) {
        // The keyboard is hidden and typeaheadQuery updated even when the query is empty and
        // nothing is fetched.
        AndroidUtils.hideKeyboardForView(searchInput)
        typeaheadQuery = rawQuery
        if (rawQuery.isEmpty()) return

        val requestStart = System.currentTimeMillis()
        searchStartTime = requestStart
        submittedQuery = searchInput.text.toString().trim()
        // The comparison ignores case and surrounding spaces, so the input is only rewritten when
        // the text really differs.
        if (rawQuery.lowercase(Locale.getDefault()) != searchInput.text.toString().trim().lowercase(Locale.getDefault())) {
            // setText fires a text change, so the typeahead is skipped once
            suppressTypeahead = true
            searchInput.setText(rawQuery)
        }
        // The loading state is shown before the request, and doFinally restores suggestions if
        // nothing moved the flipper away from LOADING, for example after an error.
        showViewState(SearchViewState.LOADING)
        loadingView.visibility = View.VISIBLE
        FlipboardManager.instance.apiClient.searchSectionsDefault(rawQuery)
                .observeOnMainThread()
                .doOnNext(SearchCategoriesConsumer(requestStart, this, rawQuery, fromContext))
                .doOnError {
                    showErrorToast()
                    val resultsTimeTaken = System.currentTimeMillis() - requestStart
                    SearchAnalytics.logSearchReceived(rawQuery, submittedQuery, 0, "initial_search", 0, fromContext, resultsTimeTaken, 0)
                }.doFinally {
                    loadingView.visibility = View.GONE
                    if (resultFlipper.displayedChild == SearchViewState.LOADING.index)
                        showViewState(SearchViewState.SUGGESTIONS)
                }
                .subscribeWith(ObserverAdapter<List<SearchResultCategory>>())
        // The recent search is saved as soon as the request is subscribed, whatever its outcome.
        saveRecentSearch(rawQuery)
    }

    /**
     * Unknown tab titles are ignored.
     */
    internal fun selectTab(tabTitle: String) {
        val index = resultsAdapter.positionForCategory(tabTitle)
        if (index != -1)
            resultsPager.currentItem = index
    }

    /**
     * The see-more request uses the current input, trimmed and lowercased. A tab title with no tab
     * falls back to the first tab. position is passed to updateTabRows as its maxRows argument.
     */
    internal fun loadMoreResults(tabTitle: String, categoryTitle: String, position: Int) {
        var index = resultsAdapter.positionForCategory(tabTitle)
        if (index == -1) index = 0
        val requestStart = System.currentTimeMillis()
        FlipboardManager.instance.apiClient.searchSectionsSeeMore(searchInput.text.toString().trim().lowercase(Locale.getDefault()), categoryTitle)
                .observeOnMainThread()
                .doOnNext {
                    if (it.isNotEmpty()) {
                        val cat = it[0]
                        val rows = buildCategoryRows(cat)
                        // When the server reports still more results, a new MoreRowCategory goes
                        // at the end so the user can page again.
                        if (cat.moreResult != null)
                            rows.add(MoreRowCategory(cat.category, cat.categoryTitle,
                                cat.moreResult, false))
                        updateTabRows(rows, index, position)
                    }
                    val resultsTimeTaken = System.currentTimeMillis() - requestStart
                    // The logged count is the raw item count of the first category, taken before
                    // empty titles are filtered out.
                    SearchAnalytics.logSearchReceived(queryText, submittedQuery, it.firstOrNull()?.searchResultItems?.size ?: 0, "more_results", 0, "main_search", resultsTimeTaken, 1)
                }
                .doOnError {
                    showErrorToast()
                    val resultsTimeTaken = System.currentTimeMillis() - requestStart
                    SearchAnalytics.logSearchReceived(queryText, submittedQuery, 0, "more_results", 0, "main_search", resultsTimeTaken, 0)
                }.subscribeWith(ObserverAdapter<List<SearchResultCategory>>())
    }

    internal fun expandSocialResults(serviceName: String, position: Int) {
        // Removing the entry makes a second expansion of the same group do nothing.
        val results = thirdPartyResults[serviceName] ?: return
        thirdPartyResults.remove(serviceName)
        // Example: seven rows with three already shown leave four, which are inserted at the given
        // position.
        val additional = results.size - 3
        if (additional > 0) {
            val rows = results.takeLast(additional)
            val index = resultsAdapter.positionForCategory("social")
            updateTabRows(rows, index, position)
        }
    }

    internal fun showErrorToast() {
        AndroidUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
    }

    internal fun showViewState(state: SearchViewState) {
        // Skips the assignment when that child is already displayed.
        if (resultFlipper.displayedChild != state.index)
            resultFlipper.displayedChild = state.index
    }

    /**
     * Each index is the child position in resultFlipper and must match the order of the addView
     * calls in init.
     */
    internal enum class SearchViewState constructor(val index: Int) {
        SUGGESTIONS(0), // SuggestionAdapter
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3);

    }

    /**
     * Topics become TopResultItem, magazines SearchItemRow, and every other feed type
     * SearchResultRow.
     */
    private fun createResultRow(item: SearchResultItem): SearchListItem {
        val feedType = item.feedType
        return if (feedType == SearchResultItem.FEED_TYPE_TOPIC) {
            TopResultItem(item)
        } else if (feedType == SearchResultItem.FEED_TYPE_MAGAZINE) {
            SearchItemRow(item)
        } else {
            SearchResultRow(item)
        }
    }

    /**
     * Does nothing if the page's adapter does not exist yet. Otherwise it stores the list the
     * adapter returns after inserting.
     */
    internal fun updateTabRows(list: List<SearchListItem>, position: Int, maxRows: Int) {
        val adapter = resultsAdapter.adapterAt(position) ?: return
        val rows = adapter.insertMoreItems(list, maxRows)
        resultsAdapter.tabItems[position] = rows
    }

    init {
        rootView = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)
        searchInput = rootView.findViewById(R.id.search_view_input)
        spinner = rootView.findViewById(R.id.search_view_spinner)
        backButton = rootView.findViewById(R.id.search_view_back_button)
        resultFlipper = rootView.findViewById(R.id.search_view_result_view_flipper)
        // Picking a suggestion or a typeahead entry goes through the same submitSearch path as
        // pressing Enter.
        suggestionAdapter = SuggestionsView(activity, { query, navFrom -> submitSearch(query, navFrom) })
        typeaheadAdapter = TypeaheadView(activity, { query, navFrom -> submitSearch(query, navFrom) })
        loadingView = LayoutInflater.from(activity).inflate(R.layout.search_result_loading_view, null)
        (loadingView.findViewById<View>(R.id.search_result_loading_spinner) as FLBusyView).indeterminateDrawable.setColorFilter(ColorUtils.getTintFilterForResource(activity, R.color.brand_red))
        loadingView.visibility = View.GONE
        // Each callback wraps this view so the pager adapter can call back into loading,
        // navigation and click handling.
        resultsAdapter = SearchResultsPagerAdapter(activity, SeeMoreSearchFunction(this), SeeMoreNavigateFunction(this), SeeMoreSocialFunction(this), HandleOnItemClickedFunction(this), HandleOnSocialMoreItemClickedFunction(this), ReachEndOfListFunction(this))
        val tabView = LayoutInflater.from(activity).inflate(R.layout.search_result_tab_view, null)
        resultsPager = tabView.findViewById(R.id.search_result_tab_view_pager)
        resultsPager.adapter = resultsAdapter
        tabView.findViewById<TabLayout>(R.id.search_result_tab_title_tabs).setupWithViewPager(resultsPager)

        // Filling every tab with EmptyItem before listeners are attached makes tabItems hold a row
        // list for every page.
        resetResults()
        resultsPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}

            // Selecting a tab triggers its lazy load, then logs the tap with the lowercased page
            // title.
            override fun onPageSelected(tabIndex: Int) {
                when (resultsAdapter.categoryAt(tabIndex)) {
                    "social" ->
                        searchThirdParty(tabIndex)

                    "profile" ->
                        loadCategoryMore(tabIndex)

                    "magazine" ->
                        loadCategoryMore(tabIndex)

                    "story" ->
                        loadStorySection(tabIndex)
                    "topic" ->
                        loadCategoryMore(tabIndex)
                }
                SearchAnalytics.logSearchInteraction(queryText, submittedQuery, "tap_" + resultsAdapter.getPageTitle(tabIndex).toString().lowercase(Locale.getDefault()))
            }
        })

        spinner.indeterminateDrawable.setColorFilter(ColorUtils.getTintFilterForResource(activity, R.color.brand_red))
        backButton.setColorFilter(ColorUtils.getTintFilter(AndroidUtils.resolveThemeColor(activity, R.attr.buttonReducedContrast)))
        // With the back button hidden, the icon becomes a search glyph and gets no click listener,
        // so tapping it does not finish the activity.
        if (hideBackButton) {
            backButton.setImageDrawable(AndroidUtils.getDrawableById(activity, R.drawable.ic_search_black_24px))
        } else {
            backButton.setOnClickListener { activity.finish() }
        }
        AndroidUtils.focusAndShowKeyboard(searchInput)
        // Added in the order SUGGESTIONS, TYPEAHEAD, LOADING, SEARCH_RESULTS, matching
        // SearchViewState.index.
        resultFlipper.addView(suggestionAdapter.recyclerView)
        resultFlipper.addView(typeaheadAdapter.recyclerView)
        resultFlipper.addView(loadingView)
        resultFlipper.addView(tabView)
        showViewState(SearchViewState.SUGGESTIONS)

        // Text changes are debounced by 250 ms. switchMap drops the previous typeahead request
        // when newer text arrives. Text equal to typeaheadQuery yields nothing, and empty text
        // returns to suggestions.
        searchInput.textChanges().debounce(250, TimeUnit.MILLISECONDS).observeOnMainThread().switchMap { charSequence ->
            val query = charSequence.toString().trim()
            if (suppressTypeahead) {
                suppressTypeahead = false
                return@switchMap Observable.empty<SectionSearchResponse>()
            }
            if (typeaheadQuery != query) {
                typeaheadQuery = query
                if (query.isNotEmpty()) {
                    // The flag is shared with TypeaheadResponseHandler. If it is still true when
                    // the request ends, including on error or on cancellation by switchMap, an
                    // empty Results event is posted and the typeahead view is shown.
                    val needUpdateTypeaheadResults = AtomicReference<Boolean?>(true)
                    spinner.visibility = View.VISIBLE
                    return@switchMap FlipboardManager.instance.apiClient.searchSectionsByType(query, "autosuggest")
                            .observeOnMainThread()
                            .doOnNext(TypeaheadResponseHandler(query, this, needUpdateTypeaheadResults))
                            .doFinally {
                                if (needUpdateTypeaheadResults.get() == true) {
                                    SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.Results(emptyList(), query))
                                    showViewState(SearchViewState.TYPEAHEAD)
                                }
                                spinner.visibility = View.GONE
                            }
                } else {
                    showViewState(SearchViewState.SUGGESTIONS)
                    return@switchMap Observable.empty<SectionSearchResponse>()
                }
            }
            Observable.empty<SectionSearchResponse>()
        }.subscribeWith(ObserverAdapter<SectionSearchResponse>())
        // Enter is acted on at key down only. Returning false lets the event continue to other
        // handlers.
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                submitSearch(queryText.trim(), "main_search")
            }
            false
        }
        SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.Opened())

        // A non-empty initial query is submitted at once, as if typed in the main search.
        searchQuery?.let {
            if (it.isNotEmpty()) {
                submittedQuery = it
                submitSearch(it.trim(), "main_search")
            }
        }
    }

    // put data into recents structure (create new, or add to existing array)
    private fun saveRecentSearch(rawQuery: String) {
        // Keys are lowercased and the newest goes first. Example: [a,b,c,d,e] plus f drops e and
        // gives [f,a,b,c,d]; re-searching c gives [c,a,b,d,e].
        val key = rawQuery.lowercase(Locale.getDefault())
        val recentJsonString = PreferenceDelegates.getString(SettingsPrefs.getSettingsPrefs(), "recent_search_suggestions")
        val recentsList: MutableList<String> = if (recentJsonString.isNullOrBlank()) {
            mutableListOf()
        } else {
            BinaryDecoder.listFromJson<String>(recentJsonString, SearchStringListTypeToken()).toMutableList()
        }
        if (recentsList.isNotEmpty()) {
            if (recentsList.contains(key)) {
                recentsList.remove(key)
            } else if (recentsList.size == 5) {
                recentsList.removeAt(4)
            }
        }
        recentsList.add(0, key)
        SettingsPrefs.getSettingsPrefs().edit().putString("recent_search_suggestions", BinaryDecoder.toJson(recentsList)).apply()
        // The Reset event is posted after the preference write is queued.
        SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.Reset())
    }

    /**
     * Keeps tabItems and the live page adapter in step. When the page adapter does not exist yet,
     * only tabItems is updated.
     */
    internal fun setTabRows(index: Int, rows: List<SearchListItem>) {
        resultsAdapter.tabItems[index] = rows
        resultsAdapter.adapterAt(index)?.setItems(rows)
    }

    /**
     * Fetches full results once per search. While thirdPartyAllowed is false it returns at once,
     * and meanwhile the tab shows a FooterItem.
     */
    internal fun searchThirdParty(index: Int) {
        val query = searchInput.text?.trim()?.toString() ?: return
        if (!thirdPartyAllowed) return

        setTabRows(index, listOf(FooterItem()))
        val start = System.currentTimeMillis()
        // load global results and categorize
        FlipboardManager.instance.apiClient.fullSearch(query)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    thirdPartyResults.clear()
                    val newRows = arrayListOf<SearchListItem>()
                    var totalSocialResults = 0
                    // Results from the "flipboard" service and untitled ones are dropped. The rest
                    // are sorted, grouped by categoryList under a header row, then grouped by
                    // categoryTitle under a subheader.
                    it.filter { it.service != "flipboard" && it.title.isNullOrEmpty().not() }
                            .sortedWith(CategoryListWeightComparator())
                            .groupBy { it.categoryList }.forEach {
                                newRows.add(SectionHeaderRow(it.key, true))
                                val catResults = it.value
                                        .sortedWith(CategoryWeightComparator())
                                        .groupBy { it.categoryTitle }.mapValues {
                                            it.value.map { SearchResultRow(it) }
                                        }
                                thirdPartyResults.putAll(catResults)
                                catResults.forEach { (service, partialRows) ->
                                    newRows.add(SectionHeaderRow(service, false))
                                    // Only three rows per group are shown. Example: a group of
                                    // five shows three plus a "show 2 more" row and adds 4 to
                                    // totalSocialResults.
                                    val visibleRows = partialRows.take(3)
                                    newRows.addAll(visibleRows)
                                    totalSocialResults += visibleRows.size

                                    val moreResultsCount = partialRows.size
                                    if (moreResultsCount > 3) {
                                        val title = StringFormatter.format(activity.resources.getString(R.string.show_n_more_results_format), moreResultsCount - 3)
                                        val serviceName = partialRows.first().searchResultItem.service
                                        newRows.add(MoreRowCategory("social", title, service, true, serviceName))
                                        totalSocialResults++
                                    }
                                }
                            }
                    if (newRows.isEmpty()) {
                        setTabRows(index, listOf(EmptyItem()))
                    } else {
                        setTabRows(index, newRows)
                    }
                    // Reselecting the social tab will not refetch until resetResults or an error
                    // sets this again.
                    thirdPartyAllowed = false
                    val resultsTimeTaken = System.currentTimeMillis() - start
                    SearchAnalytics.logSearchReceived(queryText, submittedQuery, totalSocialResults, "third_party_search", 0, "main_search", resultsTimeTaken, 1)
                }
                .doOnError {
                    showErrorToast()
                    // On error, the tab is emptied and loading is re-enabled so the next selection
                    // retries.
                    thirdPartyAllowed = true
                    setTabRows(index, listOf(EmptyItem()))
                    val resultsTimeTaken = System.currentTimeMillis() - start
                    SearchAnalytics.logSearchReceived(queryText, submittedQuery, 0, "third_party_search", 0, "main_search", resultsTimeTaken, 0)

                }.doFinally {
                    SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.Reset())
                }
                .subscribeWith(SingleObserverAdapter<List<SearchResultItem>>())
    }

    /**
     * Runs only when a story id is pending and story loads are enabled. It shows a FooterItem,
     * subscribes to the section's updates, then refreshes the section.
     */
    internal fun loadStorySection(index: Int) {
        storyLoadPending?.let { sectionId ->
            if (storyLoadEnabled) {
                val section = FlipboardManager.instance.currentUser.getSectionById(sectionId)
                currentSection = section
                val rows = listOf(FooterItem())
                setTabRows(index, rows)
                val allResults = mutableListOf<Post<FeedItem>>()
                // Events pass SectionEventFilter and reach SectionEventConsumer on the main
                // thread, with a shared allResults list and the tab index. Subscribing before
                // refreshSection lets the consumer see the updates the refresh produces. The
                // Disposable is kept so resetResults can dispose it.
                searchJob = section.updates.observe().bindToView(resultsPager).filter(SectionEventFilter).observeOnMainThread().subscribe(SectionEventConsumer(allResults, this, index, section))
                FeedUpdater.refreshSection(section, false, false)
                lastLoadTime = System.currentTimeMillis()
            }
        }
    }
}
