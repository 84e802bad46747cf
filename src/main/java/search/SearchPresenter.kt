package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.util.observeOnMainThread
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContentPage
import flipboard.gui.ExploreAdapter
import flipboard.gui.search.SearchPhoneActivity
import flipboard.service.ContentGuideStore
import rx.bindToView

/**
 * The explore page (bottom navigation, or a dialog on tablets): a search box that opens the search
 * screen, over the content guide's groups as tabs, each listing its sections and publishers. The
 * guide is loaded when the page is first entered and reloaded when the edition changes.
 */
class SearchPresenter(private val activity: FlipboardActivity, parent: ViewGroup?) : ContentPage {
    override val view: View = LayoutInflater.from(activity).inflate(R.layout.explore_page, parent, false)
    private val searchBox: TextView = view.findViewById(R.id.explore_page_search_box)
    private val tabs: TabLayout = view.findViewById(R.id.explore_page_tabs)
    private val pager: ViewPager2 = view.findViewById(R.id.explore_page_pager)
    private val loadingView: View = view.findViewById(R.id.explore_page_loading)
    private val adapter = ExploreAdapter(activity)
    private var pendingTabId: String? = null
    private var loading = false

    init {
        pager.adapter = adapter
        TabLayoutMediator(tabs, pager) { tab, position -> tab.text = adapter.getGroupTitle(position) }.attach()
        searchBox.setOnClickListener { SearchPhoneActivity.start(activity, null) }
        // A new edition (settings) or a reloaded guide replaces the tabs.
        ContentGuideStore.guideSubject.observe()
            .bindToView(view)
            .observeOnMainThread()
            .doOnNext { update -> showGuide(update.guide.sections.orEmpty()) }
            .subscribe()
    }

    private fun showGuide(folders: List<flipboard.model.ConfigFolder>) {
        adapter.updateGroups(folders)
        loadingView.visibility = if (adapter.isEmpty) View.VISIBLE else View.GONE
        pendingTabId?.let { selectTab(it) }
    }

    private fun loadGuide() {
        if (loading) return
        loading = true
        loadingView.visibility = View.VISIBLE
        ContentGuideStore.fetchContentGuide()
            .observeOnMainThread()
            .doOnNext { result -> result.get()?.let { guide -> showGuide(guide.sections.orEmpty()) } }
            .doFinally {
                loading = false
                if (!adapter.isEmpty) loadingView.visibility = View.GONE
            }
            .onErrorComplete()
            .subscribe()
    }

    /** Shows the tab of the guide group [tabId], if there is one (once the guide is loaded). */
    fun selectTab(tabId: String?) {
        if (tabId == null) return
        val index = adapter.indexOfGroup(tabId)
        if (index == -1) {
            pendingTabId = tabId
        } else {
            pendingTabId = null
            pager.setCurrentItem(index, false)
        }
    }

    override fun onPageEnter(pageId: String?, navFrom: String?) {
        if (adapter.isEmpty) loadGuide()
        selectTab(pageId)
    }

    override fun onPageExit() {
    }
}
