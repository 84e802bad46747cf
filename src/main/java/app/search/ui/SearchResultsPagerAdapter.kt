/*
 * Supplies the search pager with one vertical RecyclerView page per tab, each backed by a
 * SearchResultsAdapter that is fed from tabItems at the same index. instantiateItem reuses a
 * recycled RecyclerView when one is available and records its adapter in adaptersByTab;
 * destroyItem undoes both. categoryAt, positionForCategory and getPageTitle all read the same
 * companion positions, so they agree on which index means which category.
 */
package app.search.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.SearchResultItem
import flipboard.service.ConfigHolder
import java.util.Locale
import app.util.ViewRecycler

class SearchResultsPagerAdapter(
        private val activity: FlipboardActivity,
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : PagerAdapter() {

    /**
     * One row list per tab, indexed by pager position and pre-filled with empty lists so
     * tabItems[position] is valid before any results arrive.
     */
    internal val tabItems: MutableList<List<SearchListItem>> = ArrayList<List<SearchListItem>>().apply {
        for (i in 0 until TAB_COUNT) add(emptyList())
    }
    /**
     * Adapters of the pages that are currently instantiated, keyed by position; a tab whose page
     * was destroyed has no entry.
     */
    private val adaptersByTab: HashMap<Int, SearchResultsAdapter> = HashMap()
    private var recycledViews: ViewRecycler<Class<*>> = ViewRecycler(1, 3)

    /**
     * Position 0 is the top tab and has no category, so it maps to null, as do out-of-range
     * positions.
     */
    fun categoryAt(position: Int): String? = when (position) {
        STORY_POSITION -> "story"
        TOPIC_POSITION -> "topic"
        MAGAZINE_POSITION -> "magazine"
        PROFILE_POSITION -> "profile"
        SOCIAL_POSITION -> "social"
        else -> null
    }

    /**
     * Unknown categories give -1; with story search disabled, "story" also gives -1 because
     * STORY_POSITION is -1.
     */
    fun positionForCategory(category: String): Int = when (category) {
        "story" -> STORY_POSITION
        "topic" -> TOPIC_POSITION
        "magazine" -> MAGAZINE_POSITION
        "profile" -> PROFILE_POSITION
        "social" -> SOCIAL_POSITION
        else -> -1
    }

    fun adapterAt(tabPosition: Int): SearchResultsAdapter? = adaptersByTab[tabPosition]

    override fun getPageTitle(position: Int): CharSequence {
        return activity.resources
                .getString(when (position) {
                    STORY_POSITION -> R.string.articles
                    TOPIC_POSITION -> R.string.search_topics_tab
                    MAGAZINE_POSITION -> R.string.search_magazines_tab
                    PROFILE_POSITION -> R.string.search_people_tab
                    SOCIAL_POSITION -> R.string.search_social_tab
                    else -> R.string.search_top_tab
                })
                .uppercase(Locale.getDefault())
    }

    override fun getCount(): Int = TAB_COUNT

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removing the entry makes adapterAt return null for this tab until the tab is
        // instantiated again.
        adaptersByTab.remove(position)
        recycledViews.recycle(RecyclerView::class.java, `object`)
        container.removeView(`object` as View)
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val recyclerView = (recycledViews.acquire(RecyclerView::class.java, RecyclerView::class.java)
                ?: RecyclerView(activity).apply {
                    layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                    adapter = SearchResultsAdapter(
                            seeMoreSearch,
                            seeMoreNavigate,
                            seeMoreSocial,
                            onItemClickedInTab,
                            onSocialMoreItemClicked,
                            reachEndOfList
                    )
                })
        // A reused view keeps the adapter it was built with, so the items are swapped in and the
        // scroll is reset to the top instead of showing the previous tab's rows.
        val tabAdapter = recyclerView.adapter as SearchResultsAdapter
        tabAdapter.setItems(tabItems[position])
        recyclerView.scrollToPosition(0)

        adaptersByTab[position] = tabAdapter

        collection.addView(recyclerView)
        return recyclerView
    }

    /**
     * instantiateItem returns the RecyclerView itself, so identity is the match.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    fun getTabItems(): List<List<SearchListItem>> {
        return tabItems
    }

    companion object {

        /**
         * Read once when the companion is initialised, so the tab layout stays fixed after that.
         */
        private val STORY_SEARCH_ENABLED = ConfigHolder.getConfig().enableStorySearch

        // Moves the following tabs back by one when the story tab is hidden
        private val FIRST_TAB_INDEX = if (STORY_SEARCH_ENABLED) 0 else -1

        /**
         * With story search enabled: story 1, topic 2, magazine 3, profile 4, social 5 and 6 tabs.
         * With it disabled: story -1, topic 1 through social 4 and 5 tabs. Position 0 is the top
         * tab in both cases.
         */
        private val STORY_POSITION = if (STORY_SEARCH_ENABLED) 1 else -1
        private val TOPIC_POSITION = FIRST_TAB_INDEX + 2
        private val MAGAZINE_POSITION = FIRST_TAB_INDEX + 3
        private val PROFILE_POSITION = FIRST_TAB_INDEX + 4
        private val SOCIAL_POSITION = FIRST_TAB_INDEX + 5
        private val TAB_COUNT = FIRST_TAB_INDEX + 6
    }
}
