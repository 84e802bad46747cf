/*
 * The personalize sheet of a topic, a board or the cover stories: the user ticks and unticks the
 * topics and magazines that make up the board, picks more from the recommended groups or from a
 * search, and saves. Saving a topic creates a board for it with the picked sources; saving a board
 * updates its sources. The feed is then refreshed from the new sources. The sheet is shown in the
 * activity's bottom sheet; when it closes, the caller hears whether a board was made.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.util2.AndroidUtils
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Instances come only from show(), which ties them to the activity's bottom sheet. Kotlin runs
 * property initializers and the init block in source order, so every view field below is found
 * before init uses it.
 */
class BoardCustomizePresenter private constructor(
    val activity: FlipboardActivity,
    val section: Section,
    private val navMethod: UsageEvent.MethodEventData,
    private val navFrom: String,
) {
    /**
     * Inflated with no parent because show() hands the view to the bottom sheet, which attaches
     * it; the lint warning about a null root is suppressed for that.
     */
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_customize_sheet, null)
    private val titleView: TextView = contentView.findViewById(R.id.board_customize_title)
    private val saveButton: View = contentView.findViewById(R.id.board_customize_save)
    private val tabs: TabLayout = contentView.findViewById(R.id.board_customize_tabs)
    private val searchInput: EditText = contentView.findViewById(R.id.board_customize_search)
    private val loadingView: View = contentView.findViewById(R.id.board_customize_loading)
    val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.board_customize_topic_picker)

    /** The id of the board's own topic, left out of the recommendations. */
    val boardRemoteId: String? = if (section.isBoardFeed) section.meta.rootTopic else section.remoteId
    /**
     * Shown as the sheet's title and sent as the board's name when save() creates a board for a
     * topic.
     */
    val sectionTitle: String? = section.title

    /** The topics and magazines the board is made of when the sheet opens. */
    var originalTopics: List<TopicInfo> = emptyList()

    /**
     * Set only on a successful save, and true only when the section was not a board, so the save
     * created one.
     */
    var isBoardCreated = false
        private set
    /**
     * True after any successful save; stays false when the sheet closes unsaved or save() found no
     * changes.
     */
    var isChangesSaved = false
        private set

    /** Everything this sheet subscribed to; disposed when the sheet closes. */
    var disposable: Disposable? = null
        private set
    /**
     * The composite is exposed through disposable, so one dispose() call ends every search, load
     * and save this sheet started.
     */
    private val subscriptions = CompositeDisposable().also { disposable = it }
    /**
     * Each edit of the search field pushes its trimmed text here; the pipeline built in init
     * consumes it.
     */
    private val searchQueries = PublishSubject.create<String>()

    init {
        titleView.text = sectionTitle
        // The picker gets the screen width less item_space on both sides, and the full width; for
        // example, 1080 px with a 16 px item_space gives 1048 and 1080.
        val width = activity.resources.displayMetrics.widthPixels
        topicPicker.configure(
            width - 2 * activity.resources.getDimensionPixelSize(R.dimen.item_space),
            width,
            R.layout.board_topic_row,
            R.layout.board_topic_tag,
            R.string.board_customize_selected_topics,
            R.string.board_customize_selected_magazines,
            false,
        )
        // The tab listener maps position 0 to FOLLOWING_ONLY and any other position to
        // MORE_TO_FOLLOW_ONLY, so this tab order must stay as it is.
        tabs.addTab(tabs.newTab().setText(R.string.board_customize_tab_following))
        tabs.addTab(tabs.newTab().setText(R.string.board_customize_tab_more))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                topicPicker.setTabDisplayMode(
                    if (tab.position == 0) TopicPickerList.ListMode.FOLLOWING_ONLY else TopicPickerList.ListMode.MORE_TO_FOLLOW_ONLY
                )
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The first addTab selected tab 0 before the listener was attached, so the listener never
        // ran for it; the starting mode is set here instead.
        topicPicker.setTabDisplayMode(TopicPickerList.ListMode.FOLLOWING_ONLY)

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Null text becomes "", so clearing the field sends an empty query.
                searchQueries.onNext(s?.toString()?.trim().orEmpty())
            }
        })
        // debounce waits 300 ms after the last keystroke, distinctUntilChanged drops a repeat of
        // the previous query, and switchMap drops an older search once a newer query arrives.
        // Typing "sp", "spo" and "sport" quickly sends one search, for "sport".
        subscriptions.add(
            searchQueries
                .debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap { query ->
                    if (query.isEmpty()) {
                        // An empty query makes no network call and yields an empty list.
                        Observable.just(emptyList<TopicInfo>())
                    } else {
                        // Cover stories search with the type "medium2" and other sections with
                        // "topic". A failed search goes to SearchErrorSuppressor through
                        // onErrorResumeNext, so it does not end the outer query stream.
                        FlipboardManager.instance.accountService
                            .searchSectionsSeeMore(query, if (section.isCoverStoriesFeed) "medium2" else "topic")
                            .subscribeOn(Schedulers.io())
                            .map(SearchCategoryMapper(this))
                            .onErrorResumeNext(SearchErrorSuppressor)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ results ->
                    if (results.isEmpty() && searchInput.text.isNullOrBlank()) {
                        // The field is read again because it may have changed since the query was
                        // sent. Only an empty result while the field is blank clears the picker;
                        // an empty result for typed text is still posted.
                        topicPicker.clearTopics()
                    } else {
                        SearchResultsPoster(this).postSearchResults(results)
                    }
                }, { it.printStackTrace() })
        )
        saveButton.setOnClickListener { save() }
        // Runs last, once the views, tabs and search pipeline are ready.
        loadFollowedItems()
    }

    /** Shows what the board is made of now (a board's sources as the server keeps them), then the recommendations around it. */
    private fun loadFollowedItems() {
        // A section that is not a board takes its current sources from its local TOC subsections;
        // a board fetches them from the server.
        if (!section.isBoardFeed) {
            showFollowedItems(section.tocSectionRef.subsections.orEmpty())
            return
        }
        subscriptions.add(
            FlipboardManager.instance.accountService.fetchBoardsForSection(section)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> showFollowedItems(response.results.firstOrNull()?.subsections.orEmpty()) }, { it.printStackTrace() })
        )
    }

    private fun showFollowedItems(boardSources: List<TopicInfo>) {
        // Every source starts ticked. originalTopics keeps the opening state, with topics before
        // magazines, and save() diffs the selection against it.
        val topics = boardSources.filter { it.isTopic }
        val magazines = boardSources.filter { !it.isTopic }
        (topics + magazines).forEach { it.isSelected = true }
        originalTopics = topics + magazines
        topicPicker.setTopics(topics = topics, magazines = magazines)
        val rootTopic = boardRemoteId ?: section.remoteId
        // The signed-in user's section with this id is used when one exists; otherwise a bare
        // topic Section is built to carry the id and title.
        refreshRelatedTopics(listOf(FlipboardManager.instance.currentUser.findSectionById(rootTopic) ?: Section(rootTopic, "topic", sectionTitle, null, null, false)))
    }

    /** Loads the groups of topics related to [boardSections] and adds them below the board's own items. */
    fun refreshRelatedTopics(boardSections: List<Section>) {
        // One holder is shared by the mapper and every consumer call in this load; it starts at
        // false.
        val singleGroup = AtomicReference<Boolean?>(false)
        loadingView.visibility = View.VISIBLE
        // concatMap requests one section at a time, so groups arrive in the order of
        // boardSections. doFinally hides the spinner on completion, on error and on disposal.
        subscriptions.add(
            Observable.fromIterable(boardSections)
                .concatMap { FlipboardManager.instance.accountService.apiService.customizeBoard(it.remoteId).subscribeOn(Schedulers.io()) }
                .flatMap(CustomizeGroupsMapper(singleGroup))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { loadingView.visibility = View.GONE }
                .subscribe({ group: TopicGroup -> TopicGroupConsumer(this, singleGroup).accept(group) }, { it.printStackTrace() })
        )
    }

    private fun save() {
        // The selection comes from the picker's map keyed by remote id; with no picker list the
        // selection is empty.
        val selected = topicPicker.topicPickerList?.selectedTopicsByRemoteId?.values?.toList().orEmpty()
        val originalIds = originalTopics.map { it.remoteid }.toSet()
        val selectedIds = selected.map { it.remoteid }.toSet()
        // Example: original {a, b} and selected {b, c} give added [c] and removed [a]. When both
        // lists are empty the sheet just closes, sending no request and logging nothing.
        val added = selected.filter { it.remoteid !in originalIds }.map { it.remoteid }
        val removed = originalTopics.filter { it.remoteid !in selectedIds }.map { it.remoteid }
        if (added.isEmpty() && removed.isEmpty()) {
            dismiss()
            return
        }
        // The button stays disabled while the request runs so that a second tap sends nothing;
        // doFinally enables it again.
        saveButton.isEnabled = false
        loadingView.visibility = View.VISIBLE
        val api = FlipboardManager.instance.accountService.apiService
        // A board sends only the diff, with its TOC version; a topic sends the whole selection to
        // create a new board.
        val request = if (section.isBoardFeed) {
            api.updateBoardSections(section.boardId, added, removed, section.tocSectionRef.version)
        } else {
            api.createBoardWithTopic(sectionTitle, section.remoteId, selectedIds.toList())
        }
        subscriptions.add(
            request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    saveButton.isEnabled = true
                    loadingView.visibility = View.GONE
                }
                .subscribe({ response ->
                    isBoardCreated = !section.isBoardFeed
                    isChangesSaved = true
                    // The version from the response replaces the stored one, so the next update
                    // sends the current version.
                    response.results.firstOrNull()?.let { section.tocSectionRef.version = it.version }
                    // num_items is added plus removed; in the example above that is 2.
                    logPersonalize(added.size, removed.size, 1)
                    FeedUpdater.refreshSection(section, false, section.isRefreshable)
                    dismiss()
                }, { error ->
                    error.printStackTrace()
                    // On failure the sheet stays open with the selection intact, so the user can
                    // tap save again.
                    logPersonalize(added.size, removed.size, 0)
                    AndroidUtils.showShortToastRes(activity, R.string.please_try_again_later)
                })
        )
    }

    /** Logs the personalize event; with no arguments, a sheet closed without saving. */
    fun logPersonalize(addedCount: Int = 0, removedCount: Int = 0, success: Int = 0) {
        UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, "personalize")
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.num_items, addedCount + removedCount)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }

    private fun dismiss() {
        // When the activity has no bottom sheet layout, the keyboard is still hidden but nothing
        // closes.
        AndroidUtils.hideKeyboardForView(contentView)
        activity.bottomSheetLayout?.dismissSheet()
    }

    companion object {
        /** Opens the personalize sheet of [section]; [onDismissed] hears whether a board was made. */
        fun show(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            onDismissed: (Boolean) -> Unit = {},
        ) {
            // The constructor has already started loading the followed items, so when there is no
            // sheet layout its subscriptions are disposed before returning.
            val presenter = BoardCustomizePresenter(activity, section, navMethod, navFrom)
            val layout = activity.bottomSheetLayout
            if (layout == null) {
                presenter.disposable?.dispose()
                return
            }
            // The dismiss listener is attached before the sheet is shown, so closing it at any
            // point reaches onDismissed.
            layout.addOnSheetDismissedListener(BottomSheetDismissListener(onDismissed, presenter, layout))
            layout.showWithSheetView(presenter.contentView)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, "personalize")
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        }
    }
}
