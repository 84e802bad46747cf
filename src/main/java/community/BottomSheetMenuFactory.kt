/*
 * Builds a view with a tab strip above a pager for a community section, with one tab for its
 * members and one for its experts. Each list is a MemberPages object that keeps its own page key
 * and its loading and ended flags. It requests its first page when the view is built and each
 * later page when the adapter reports that the list's bottom was reached. Requests run on the IO
 * scheduler, and their results are handed to the adapter on the main thread.
 */
package community

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import app.util2.AndroidUtils
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import rx.bindTo

/**
 * Builds the bottom sheet listing a community group's people: two tabs, all members and experts,
 * each filled a page at a time from the community members service as the list reaches its end.
 */
class BottomSheetMenuFactory(
    private val activity: FlipboardActivity,
    private val section: Section
) {

    fun build(): View {
        val pagerAdapter = CommunityGroupPagerAdapter(activity, section)
        val api = FlipboardManager.instance.accountService.api
        val target = section.meta.joinTarget
        val members = MemberPages({ pageKey -> api.getCommunityMembers(target, PAGE_SIZE, pageKey) }, pagerAdapter::setMembers)
        val experts = MemberPages({ pageKey -> api.getCommunityExperts(target, PAGE_SIZE, pageKey) }, pagerAdapter::setExperts)
        // A bottom-reached callback that fires while a page is still loading is harmless, because
        // loadNext drops the call.
        pagerAdapter.setOnMembersBottomReached(members::loadNext)
        pagerAdapter.setOnExpertsBottomReached(experts::loadNext)

        val pager = ViewPager(activity).apply {
            id = View.generateViewId()
            adapter = pagerAdapter
        }
        val tabs = TabLayout(activity).apply {
            background = null
            setSelectedTabIndicatorColor(AndroidUtils.getColorById(activity, R.color.brand_red))
            setTabTextColors(
                AndroidUtils.getColorById(activity, R.color.nav_gray),
                AndroidUtils.getColorById(activity, R.color.white)
            )
            // The tabs take their titles from the pager adapter, so the adapter must be set before
            // this call.
            setupWithViewPager(pager)
        }
        // The page key is still null here, so these calls request the first page of each list.
        members.loadNext()
        experts.loadNext()
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(AndroidUtils.getColorById(activity, R.color.true_black))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // A height of 0 with a weight of 1 lets the pager fill the space below the tabs.
            addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /** One paged list: asks for the next page (by the last page key) unless a request is running or the list has ended. */
    private inner class MemberPages(
        private val fetch: (pageKey: String?) -> Observable<ContributorsResponse>,
        private val onPage: (List<Commentary>) -> Unit
    ) {
        private var pageKey: String? = null
        private var loading = false
        private var ended = false

        fun loadNext() {
            // Calls that come in during a load are dropped rather than queued, so only one request
            // per list runs at a time.
            if (loading || ended) return
            loading = true
            fetch(pageKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { loading = false }
                .bindTo(activity)
                .subscribe({ response ->
                    val contributors = response.contributors.orEmpty()
                    onPage(contributors)
                    pageKey = response.pageKey
                    // The list stops when the response has no next key or an empty page. For
                    // example, 30 contributors with a non-null key lets loading go on, while a
                    // null key stops it.
                    ended = response.pageKey == null || contributors.isEmpty()
                }, { error ->
                    log.error("loading community members of %s failed: %s", section.remoteId, error)
                })
        }
    }

    companion object {
        private const val PAGE_SIZE = 30
        private val log = FlipLog.getLog("community_members")
    }
}
