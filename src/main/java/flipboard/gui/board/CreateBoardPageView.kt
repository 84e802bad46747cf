/*
 * Builds the board-creation page: it inflates the layout, loads recommended boards and lets the
 * user search for topics to pick as a new board. Recommendation results and favorites events feed
 * updateBoards, which builds the default list into currentBoards and shows it. Search text is
 * debounced and switched to a remote search whose results replace the list; clearing the text
 * restores currentBoards. The caller drives updateTransition with a 0..1 progress to fade the
 * mask, the bottom line and the search icon. isShowingCurrent records whether the default list is
 * on screen, so a back press first clears an active search.
 */
package flipboard.gui.board

import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.RecyclerView
import app.experiments.SearchMoreTopicsOverrides
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import helpers.DeviceInfo2
import io.reactivex.rxjava3.core.Observable
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.service.UserOnlyRequest
import flipboard.service.UserScopedImpl
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import rx.bindTo
import rx.ObserverAdapter
import app.util2.AndroidUtils
import app.util.AgentInfoHolder
import app.util.interpolate

class CreateBoardPageView(
    internal val activity: FlipboardActivity,
    onBoardSelected: ((topicInfo: TopicInfo) -> Unit)?
) {
    val root: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    /**
     * Progress points in 0..1: the mask finishes fading out at 0.2, the bottom line starts fading
     * in at 0.75, and the icon starts sliding in at 0.9. See updateTransition.
     */
    private val maskThreshold = 0.2f
    private val iconThreshold = 0.9f
    private val bottomLineThreshold = 0.75f

    private val mask = root.findViewById<View>(R.id.board_creator_mask)
    internal val searchIcon: FLChameleonImageView = root.findViewById(R.id.board_creator_search_icon)
    internal val searchInput: FLSearchEditText = root.findViewById(R.id.board_creator_input)
    private val bottomLine: View = root.findViewById(R.id.board_creator_bottom_line)
    internal val boardsList: BoardsRecyclerView = root.findViewById(R.id.board_creator_boards_list)
    internal val loadingIndicator: View = root.findViewById(R.id.board_creator_loading_indicator)
    internal val loadingFailedStub: ViewStub = root.findViewById(R.id.board_creator_loading_failed_viewstub)
    /**
     * Both are set in init after the hint is fitted. The first is the ratio of the fitted text
     * size to the original one. The second is the edge padding scaled by how much the text shrank.
     */
    val textSizeRatio: Float
    val iconOffset: Float

    private val forYouTitle by root.bindString(R.string.vertical_group_for_you)
    private val popularTitle by root.bindString(R.string.vertical_group_popular)
    internal val relatedTitle by root.bindString(R.string.related_title)
    private val findMoreVerticalsPlaceholder by root.bindString(R.string.find_more_verticals_placeholder)
    private val createPlaceholderTitle by root.bindString(R.string.vertical_create_placeholder_title)
    internal val brandRedColor by root.bindColor(R.color.brand_red)

    internal val buttonReducedColor = AndroidUtils.getColorFromAttr(activity, R.attr.buttonReducedContrast)

    /**
     * The default list built by updateBoards. showBoards compares against it by identity to tell
     * the default list from search results.
     */
    internal var currentBoards: List<TopicInfo> = emptyList()
    private var isShowingCurrent: Boolean = true
    /**
     * When the locale has no topics, search is disabled, the search icon is hidden and the For you
     * group is left out.
     */
    private val isLoggedOut = !FlipboardManager.instance.isTopicLocale
    internal var errorState: LoadingFailedViewHolder? = null
    internal var hasText: Boolean = false
    internal var recommendedBoards: RecommendedBoards? = null
    /**
     * The previous transition progress. It lets the keyboard be hidden only when the page first
     * leaves the fully shown state.
     */
    private var lastProgress = 0f

    /**
     * A single placeholder row, shown whenever showBoards receives an empty list.
     */
    private val noResultsList by lazy {
        listOf(
            BoardsRecyclerView.CustomBoardInfo(
                activity.getString(R.string.no_results),
                R.attr.textSecondary
            )
        )
    }

    /**
     * Shows the spinner and fetches recommended boards. On success, the loader's sections plus the
     * user's sections rebuild the list. On error, the failure view is inflated once and reused,
     * and its refresh action calls back into this page.
     */
    internal fun setLoadingVisible() {
        loadingIndicator.visibility = View.VISIBLE
        errorState?.hide()
        // Filled by the loader with the sections known when the recommendations arrive
        val sectionsRef = AtomicReference<List<Section>?>(emptyList())
        FlipboardManager.instance.user.getRecommendedBoards()
            .flatMap(BoardsLoader(sectionsRef))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                recommendedBoards = it
                // Going through updateBoards also clears any search text and shows the rebuilt
                // default list.
                updateBoards(sectionsRef.get()!! + FlipboardManager.instance.user.sections)
            }
            .doOnComplete {
                loadingIndicator.visibility = View.GONE
                errorState?.hide()
            }
            .doOnError {
                loadingIndicator.visibility = View.GONE
                if (errorState == null) {
                    // A ViewStub can be inflated only once, so the view holder is created on the
                    // first error and reused afterwards.
                    val view = loadingFailedStub.inflate()
                    errorState = LoadingFailedViewHolder(view, ViewClickRefreshLambda(this))
                }
                errorState?.show()
            }
            .subscribe(ObserverAdapter<RecommendedBoards>())
    }

    /**
     * Handles back presses. While search results are showing, it clears the input and reports the
     * press as consumed; the empty text then brings the default list back through the search
     * stream. Otherwise it returns false and lets the press through.
     */
    private fun consumeClearOrBack(): Boolean {
        var result = false
        if (!isShowingCurrent) {
            searchInput.setText(null)
            result = true
        }
        return result
    }

    init {
        setLoadingVisible()
        // In a topic locale, tapping the placeholder row focuses the search box instead of
        // selecting a board. Any other tap hides the keyboard and reports the board to the
        // callback.
        boardsList.setOnBoardClick { board ->
            if (board is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocale) {
                AndroidUtils.focusAndShowKeyboard(searchInput)
            } else {
                AndroidUtils.hideKeyboardForView(root)
                onBoardSelected?.invoke(board)
            }
        }

        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = RecyclerView.SCROLL_STATE_IDLE
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hides the keyboard only when scrolling starts from idle, not on every later
                // state change during the same scroll.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    AndroidUtils.hideKeyboardForView(boardsList)
                }
                scrollState = newState
            }
        })

        searchInput.isEnabled = !isLoggedOut
        searchInput.setHintTextColor(AndroidUtils.getColorFromAttr(
            activity,
            if (isLoggedOut) R.attr.textPrimary else R.attr.textTertiary))
        // The experiment override takes precedence over the locale-based choice of hint.
        val findString: String =
            if (SearchMoreTopicsOverrides.isMoreTopicsSearchAltEnabled) {
                activity.getString(R.string.find_your_passion_title_more_topics)
            } else {
                if (isLoggedOut) {
                    activity.getString(R.string.find_your_passion_title_intl)
                } else {
                    activity.getString(R.string.find_your_passion_title)
                }
            }
        // The hint is upper-cased to match the all-caps input filter set on the next line.
        searchInput.hint = findString.uppercase(Locale.ROOT)
        searchInput.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        // Waits 250 ms after typing stops, and switchMap drops an older query's search once newer
        // text arrives. A failed search emits nothing, so the previous list stays on screen.
        // Results are shown from inside SearchTopicsFlatMapper, so the subscriber only keeps the
        // chain running.
        searchInput.textChanges()
            .debounce(250, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .switchMap { text ->
                val trimmedQuery = text.toString().trim()
                // Whitespace-only text counts as empty and shows the default list again.
                if (trimmedQuery.isNotEmpty()) {
                    FlipboardManager.instance.accountService
                        .searchSectionsSeeMore(trimmedQuery, "vertical")
                        .flatMap(SearchTopicsFlatMapper(trimmedQuery, this@CreateBoardPageView))
                        .onErrorResumeNext(EmptyOnErrorMapper.EMPTY)
                } else {
                    showBoards(currentBoards)
                    Observable.empty<ArrayList<TopicInfo>>()
                }
            }.subscribe(ObserverAdapter<ArrayList<TopicInfo>>())
        // Swaps the icon between clear and search. hasText also tells the icon's click handler
        // which of those two actions to run.
        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null && editable.isNotEmpty()) {
                    hasText = true
                    searchIcon.setImageResource(R.drawable.icon_clear)
                    searchIcon.setDefaultColor(buttonReducedColor)
                } else {
                    hasText = false
                    searchIcon.setImageResource(R.drawable.search)
                    searchIcon.setDefaultColor(brandRedColor)
                }
            }
        })

        val resources = activity.resources
        val edgePadding = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
        // The width available for the hint is the screen width minus the edge padding, and also
        // minus the icon width when the icon is shown.
        var maxTextWidth = AgentInfoHolder.screenWidth() - edgePadding
        if (isLoggedOut) {
            searchIcon.visibility = View.GONE
        } else {
            searchIcon.setOnClickListener {
                if (hasText) {
                    searchInput.setText(null)
                } else {
                    AndroidUtils.focusAndShowKeyboard(searchInput)
                }
            }
            maxTextWidth -= resources.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_search_icon_width)
        }
        val originalTextSize = searchInput.textSize
        val minTextSize = resources.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_header_min_text_size)
        val scaledDensity = AgentInfoHolder.displayMetrics.density
        DeviceInfo2.fitTextToWidth(searchInput, searchInput.hint.toString(), maxTextWidth, minTextSize, scaledDensity)
        // For example, a 24px original shrunk to 18px gives a ratio of 0.75. With 40px of edge
        // padding, iconOffset is 40 × 0.25 = 10px.
        textSizeRatio = searchInput.textSize / originalTextSize
        iconOffset = edgePadding * (1 - textSizeRatio)
        // Starts collapsed: the mask is fully opaque, and the input, bottom line and icon are
        // hidden.
        updateTransition(0f)

        // Each favorites Loaded event rebuilds the default list from the loaded favorites on the
        // main thread.
        FavoritesManager.eventSubject.events().bindTo(root)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { userCacheEvent ->
                when (userCacheEvent) {
                    is FavoritesManager.FavoritesEvent.Loaded -> updateBoards(userCacheEvent.favoritesAndOptOuts.favorites)
                }
            }
            .subscribe(ObserverAdapter())
        val onBackPressed = FlipboardActivity.OnBackPressedListener { consumeClearOrBack() }
        // The back listener is registered only while the view is attached. The section-event
        // subscriptions are created on every attach and bound to root.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.addOnBackPressedListener(onBackPressed)
                // UserOnlyRequest events go to BoardsUpdatedConsumer and UserScopedImpl events go
                // to BoardsRefreshConsumer, both on the main thread.
                val sectionChanges = UserSession.sectionEvents
                    .filter(BoardsTypeFilter.INSTANCE)
                    .map { it as UserOnlyRequest }
                sectionChanges.bindTo(root)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(BoardsUpdatedConsumer(this@CreateBoardPageView))
                    .subscribe()
                UserSession.sectionEvents.filter { it is UserScopedImpl }.bindTo(root)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(BoardsRefreshConsumer(this@CreateBoardPageView))
                    .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.removeOnBackPressedListener(onBackPressed)
            }
        })
    }

    fun logEnterEvent() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "home_carousel_board_creation")
            .submit()
    }

    /**
     * Example: at progress 0.1 the mask alpha is (0.2 − 0.1) / 0.2 = 0.5. At 0.875 the bottom line
     * alpha is (0.875 − 0.75) / 0.25 = 0.5. At 0.95 the icon progress is (0.95 − 0.9) / 0.1 = 0.5,
     * which becomes its alpha and drives its translation from its measured width toward 0.
     */
    fun updateTransition(progress: Float) {
        if (progress <= maskThreshold) {
            mask.alpha = (maskThreshold - progress) / maskThreshold
            mask.visibility = View.VISIBLE
        } else {
            mask.visibility = View.INVISIBLE
        }
        // The input is visible only when the page is essentially fully shown. On the first step
        // below 0.999, the keyboard is hidden once.
        if (progress >= 0.999f) {
            searchInput.visibility = View.VISIBLE
        } else {
            searchInput.visibility = View.INVISIBLE
            if(lastProgress >= 0.999f) {
                AndroidUtils.hideKeyboardForView(searchInput)
            }
        }
        lastProgress = progress
        if (progress >= bottomLineThreshold) {
            bottomLine.alpha = (progress - bottomLineThreshold) / (1f - bottomLineThreshold)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }
        // An icon that is GONE, because search is disabled, stays gone at every progress value.
        if (searchIcon.visibility != View.GONE) {
            if (progress >= iconThreshold) {
                val iconTransitionProgress = (progress - iconThreshold) / (1f - iconThreshold)
                searchIcon.translationX =
                    iconTransitionProgress.interpolate(searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = iconTransitionProgress
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * isShowingCurrent is decided by identity, not equality, so search results with the same
     * content still count as a search. An empty list shows the no-results row, and every call
     * scrolls back to the top.
     */
    fun showBoards(boardsList: List<TopicInfo>) {
        isShowingCurrent = boardsList === currentBoards
        this.boardsList.setBoards(if (boardsList.isEmpty()) noResultsList else boardsList)
        this.boardsList.scrollToPosition(0)
    }

    /**
     * Builds the default list: For you (logged in only) and Popular recommendations minus titles
     * already in the given sections, followed by a placeholder row. Popular gets a header only
     * when For you rows come before it. Example: with recommended A and B, editorial C and a
     * section titled B, the list is [For you header, A, Popular header, C, placeholder].
     */
    internal fun updateBoards(sections: List<Section>) {
        val existingBoards = mutableListOf<String>()
        sections.forEach { section -> section.title?.let { existingBoards.add(it) } }

        val newSections = mutableListOf<TopicInfo>()

        if (!isLoggedOut) {
            // Add "For you"
            val forYouList = recommendedBoards
                ?.recommendedResults
                ?.filterNot { result -> existingBoards.contains(result.title) }
            if (forYouList?.isNotEmpty() == true) {
                newSections.add(BoardsRecyclerView.HeaderInfo(title = forYouTitle))
                newSections.addAll(forYouList)
            }
        }

        // Add "Popular"
        val popularList = recommendedBoards
            ?.editorialResults
            ?.filterNot { result -> existingBoards.contains(result.title) }
        if (popularList?.isNotEmpty() == true) {
            if (newSections.isNotEmpty()) {
                newSections.add(BoardsRecyclerView.HeaderInfo(title = popularTitle))
            }
            newSections.addAll(popularList)
        }

        // Add the find-more or create placeholder entry
        newSections.add(BoardsRecyclerView.CustomBoardInfo(
            title = if (FlipboardManager.instance.isTopicLocale) {
                findMoreVerticalsPlaceholder
            } else {
                createPlaceholderTitle
            }))

        currentBoards = newSections

        // Reset the search
        searchInput.setText(null)

        // Shows the new list at once rather than waiting for the debounced search stream to react
        // to the cleared text.
        showBoards(currentBoards)
    }
}
