/*
 * The list of everything the user follows: the Following page of the bottom navigation on phones
 * and the sections grid of the tablet table of contents. It shows the followed sections as a grid
 * of tiles (or, on the second sub-tab, the user's custom feeds), filters them by kind and by a
 * search text, sorts them in the user's order or alphabetically, lets the user drag tiles into a
 * new order, and offers move-to-top, unfollow and details from a long press. The TOC follows the
 * user's section events, so follows, unfollows and title changes show at once.
 */
package app.sections

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads2.ActionSheet
import app.settings.FeatureSettingsFragment
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContentPage
import flipboard.gui.section.SectionLauncher
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import rx.DisposableObserver
import rx.bindTo

class TocComponent(
    val activity: FlipboardActivity,
    val model: TocModel,
    private val fromBottomNavPage: Boolean,
    private val appManager: FlipboardManager = FlipboardManager.instance,
    private val isTablet: Boolean = false,
    private val columnCount: Int = 3,
) : ContentPage {

    /** The list settings, kept by the host's view model so they survive configuration changes. */
    interface TocModel {
        var sectionFilter: SectionFilter
        var searchText: CharSequence
        var sortOrder: SortOrder
        var isReorderable: Boolean
    }

    /** Which kind of followed sections the list shows. */
    enum class SectionFilter { ALL, MAGAZINES, PROFILES, SOCIAL_SOURCES }

    enum class SortOrder { USER_DEFINED, ALPHABETICAL }

    /** Where actions started from this list say they came from. */
    var navFrom: String = if (fromBottomNavPage) "bottom_nav_page_toc" else "tablet_toc"
        private set

    /** The tablet grid shows the cover stories tile; the phone has them as the first home page. */
    val isShowCoverStories: Boolean = isTablet

    @SuppressLint("InflateParams")
    override val view: View = LayoutInflater.from(activity).inflate(R.layout.toc_component, null)
    private val tabs: TabLayout = view.findViewById(R.id.toc_tabs)
    private val searchInput: EditText = view.findViewById(R.id.toc_search_input)
    private val filterButton: View = view.findViewById(R.id.toc_filter_button)
    private val refreshLayout: SwipeRefreshLayout = view.findViewById(R.id.toc_refresh)
    private val recyclerView: RecyclerView = view.findViewById(R.id.toc_sections_list)
    private val emptyView: TextView = view.findViewById(R.id.toc_empty_text)
    private val adapter = SectionsAdapter()

    /** The user's followed sections in the user's order, cover stories excluded unless shown. */
    private var followedSections: List<Section> = emptyList()
    private var customFeeds: List<Section> = emptyList()
    private var showingCustomFeeds = false

    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
        private var dragFrom = -1
        private var dragTo = -1

        override fun isLongPressDragEnabled(): Boolean = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
            if (dragFrom == -1) dragFrom = from
            dragTo = to
            adapter.moveTile(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                appManager.currentUser.shiftSectionIndexes(dragFrom, dragTo, !isShowCoverStories)
            }
            dragFrom = -1
            dragTo = -1
        }
    })

    init {
        recyclerView.layoutManager = GridLayoutManager(activity, columnCount)
        recyclerView.adapter = adapter
        itemTouchHelper.attachToRecyclerView(recyclerView)

        tabs.addTab(tabs.newTab().setText(R.string.toc_tab_following).setTag(TAB_FOLLOWING))
        if (FeatureSettingsFragment.isShowCustomFeedsInToc()) {
            tabs.addTab(tabs.newTab().setText(R.string.toc_tab_custom_feeds).setTag(TAB_CUSTOM_FEEDS))
        } else {
            tabs.visibility = View.GONE
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showingCustomFeeds = tab.tag == TAB_CUSTOM_FEEDS
                if (showingCustomFeeds) fetchCustomFeeds(false)
                refreshSectionTiles(false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {
                recyclerView.scrollToPosition(0)
            }
        })

        searchInput.setText(model.searchText)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text: CharSequence = s?.toString() ?: ""
                if (text.toString() != model.searchText.toString()) {
                    applySectionFilter(model.sectionFilter, text, model.sortOrder, false)
                }
            }
        })
        filterButton.setOnClickListener { showFilterSheet() }

        refreshLayout.setColorSchemeResources(R.color.brand_red)
        refreshLayout.setOnRefreshListener {
            if (showingCustomFeeds) fetchCustomFeeds(true) else refreshAllSections()
            refreshLayout.isRefreshing = false
        }

        setSectionsFrom(appManager.currentUser.sections, false)
        refreshSectionTiles(false)

        UserSession.sectionEvents
            .filter(FeedUpdateFilter)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(FeedEventConsumer(this))
            .bindTo(view)
            .subscribe(DisposableObserver())
    }

    override fun onPageEnter(pageId: String?, navFrom: String?) {
        navFrom?.let { this.navFrom = it }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        onTabChanged(pageId)
        setSectionsFrom(appManager.currentUser.sections, false)
        refreshSectionTiles(false)
    }

    override fun onPageExit() {
        searchInput.clearFocus()
    }

    /** Selects the sub-tab [subTabId] ("tab_following" or "tab_custom_feeds"); null keeps the current one. */
    fun onTabChanged(subTabId: String?) {
        if (subTabId == null) return
        for (i in 0 until tabs.tabCount) {
            val tab = tabs.getTabAt(i)
            if (tab?.tag == subTabId) {
                tab.select()
                return
            }
        }
    }

    /** Sets the filter, search text and order, stores them in the model and shows the result. */
    fun applySectionFilter(filter: SectionFilter, searchText: CharSequence, sortOrder: SortOrder, scrollToTop: Boolean) {
        model.sectionFilter = filter
        model.searchText = searchText
        model.sortOrder = sortOrder
        refreshSectionTiles(scrollToTop)
    }

    /** The kind of [section] as the filter sees it; sections of no particular kind count as ALL. */
    fun getSectionCategory(section: Section): SectionFilter = when {
        section.isMagazine -> SectionFilter.MAGAZINES
        section.isProfileFeed -> SectionFilter.PROFILES
        section.getService() != "flipboard" -> SectionFilter.SOCIAL_SOURCES
        else -> SectionFilter.ALL
    }

    /** Takes the user's sections as the new list of followed sections. */
    fun setSectionsFrom(sections: List<Section>, titlesChanged: Boolean) {
        followedSections = if (isShowCoverStories) sections.toList() else sections.filterNot { it.isCoverStoriesFeed }
        if (titlesChanged) adapter.notifyDataSetChanged()
    }

    /** Shows the current list with the model's filter, search text and order. */
    fun refreshSectionTiles(scrollToTop: Boolean) {
        val source = if (showingCustomFeeds) customFeeds else followedSections
        var shown: List<Section> = source
        if (model.sectionFilter != SectionFilter.ALL) {
            shown = shown.filter(FilterKindMatcher(model.sectionFilter, this))
        }
        if (model.searchText.isNotEmpty()) {
            shown = shown.filter(TitleContainsPredicate(model.searchText))
        }
        if (model.sortOrder == SortOrder.ALPHABETICAL) {
            shown = shown.sortedWith(SectionTitleComparator())
        }
        // Dragging only makes sense when the whole list shows in the user's own order.
        model.isReorderable = !showingCustomFeeds && model.sectionFilter == SectionFilter.ALL &&
            model.searchText.isEmpty() && model.sortOrder == SortOrder.USER_DEFINED
        adapter.setSections(shown)
        emptyView.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        if (scrollToTop) recyclerView.scrollToPosition(0)
    }

    /** Loads the user's custom feeds; [isUpdate] is true when they changed on the server. */
    fun fetchCustomFeeds(isUpdate: Boolean) {
        if (!FeatureSettingsFragment.isShowCustomFeedsInToc()) return
        appManager.accountService.fetchBoards()
            .subscribeOn(Schedulers.io())
            .map(EvsaFenSectionsMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { feeds ->
                customFeeds = feeds
                if (showingCustomFeeds || isUpdate) refreshSectionTiles(false)
            }
            .bindTo(view)
            .subscribe(DisposableObserver())
    }

    /** Refreshes the feeds of all followed sections. */
    fun refreshAllSections() {
        FeedUpdater.refreshSections(followedSections, false, false)
    }

    private fun showFilterSheet() {
        ActionSheet(activity)
            .addHeader(activity.getString(R.string.toc_filter_title))
            .addItem(R.string.toc_filter_all, onClicked = ShowAllFilterAction(this))
            .addItem(R.string.toc_filter_magazines, onClicked = ShowMagazinesAction(this))
            .addItem(R.string.toc_filter_profiles, onClicked = ShowProfilesAction(this))
            .addItem(R.string.toc_filter_social_sources, onClicked = ShowSocialSourcesAction(this))
            .addHeader(activity.getString(R.string.toc_sort_title))
            .addItem(R.string.toc_sort_user_defined, onClicked = UserDefinedSortAction(this))
            .addItem(R.string.toc_sort_alphabetical, onClicked = AlphabeticalSortAction(this))
            .show()
    }

    private fun showTileMenu(tile: SectionsAdapter.TileViewHolder, section: Section) {
        val sheet = ActionSheet(activity).addHeader(section.title ?: "")
        if (showingCustomFeeds) {
            sheet.addItem(R.string.toc_section_details) { ShowSectionDetailsAction(this, section).invoke() }
        } else if (model.isReorderable && tile.getTilePosition() > 0) {
            sheet.addItem(R.string.action_sheet_move_to_top) { MoveSectionAction(this, tile).invoke() }
        }
        if (!section.isCoverStoriesFeed) {
            sheet.addItem(R.string.unfollow_button) { UnfollowConfirmAction(this, section).invoke() }
        }
        sheet.show()
    }

    /** The tiles of the shown sections. */
    inner class SectionsAdapter : RecyclerView.Adapter<SectionsAdapter.TileViewHolder>() {
        private val sections = mutableListOf<Section>()

        fun setSections(newSections: List<Section>) {
            sections.clear()
            sections.addAll(newSections)
            notifyDataSetChanged()
        }

        fun moveTile(from: Int, to: Int) {
            sections.add(to, sections.removeAt(from))
            notifyItemMoved(from, to)
        }

        override fun getItemCount(): Int = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder =
            TileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_section_tile, parent, false))

        override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
            holder.bind(sections[position])
        }

        inner class TileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.toc_tile_image)
            private val titleView: TextView = itemView.findViewById(R.id.toc_tile_title)
            private val menuButton: View = itemView.findViewById(R.id.toc_tile_menu)

            /** The tile's position in the list of followed sections. */
            fun getTilePosition(): Int = bindingAdapterPosition

            fun bind(section: Section) {
                titleView.text = section.title
                ImageLoader.newBuilder(activity)
                    .centerCrop()
                    .placeholder(R.color.brand_red)
                    .load(section.imageUrl)
                    .into(imageView)
                itemView.setOnClickListener {
                    SectionLauncher.fromSection(section).startActivity(activity, navFrom)
                }
                menuButton.setOnClickListener { showTileMenu(this, section) }
                itemView.setOnLongClickListener {
                    // A long press drags the tile when the list is in the user's order, else opens its menu.
                    if (model.isReorderable) {
                        itemTouchHelper.startDrag(this)
                    } else {
                        showTileMenu(this, section)
                    }
                    true
                }
            }
        }
    }

    companion object {
        const val TAB_FOLLOWING = "tab_following"
        const val TAB_CUSTOM_FEEDS = "tab_custom_feeds"
    }
}
