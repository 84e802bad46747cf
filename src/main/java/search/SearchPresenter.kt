/*
 * The search page as a page of the bottom navigation (phones) or of the tablet search dialog: it
 * hosts a SearchView2 and opens the result tab a sub-page id names.
 */
package search

import android.view.View
import android.view.ViewGroup
import app.search.ui.SearchView2
import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentPage
import flipboard.toolbox.usage.UsageEvent

class SearchPresenter(activity: FlipboardActivity, parent: ViewGroup?) : ContentPage {
    private val searchView = SearchView2(activity, null, true, null)

    override val view: View = searchView.getRootView()

    /** Shows the result tab [subTabId] (a search category such as "topic"), if there is one. */
    fun selectTab(subTabId: String?) {
        subTabId?.let { searchView.selectTab(it) }
    }

    override fun onPageEnter(pageId: String?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        selectTab(pageId)
    }

    override fun onPageExit() {
        AndroidUtils.hideKeyboardForView(view)
    }
}
