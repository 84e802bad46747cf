/*
 * A pager with two pages. Page 0 is the member list and page 1 the expert list, each a vertical
 * RecyclerView backed by its own CommunityContributorAdapter over the same section. Both lists are
 * built once in the constructor and kept. instantiateItem attaches the stored view and destroyItem
 * only detaches it. The setters forward data and bottom-reached callbacks to the matching adapter,
 * so callers can supply them before or after a page is shown.
 */
package community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.ads2.ActionTracker
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.service.Section

class CommunityGroupPagerAdapter(
    private val activity: FlipboardActivity,
    private val section: Section
) : PagerAdapter() {
    private val membersAdapter = CommunityContributorAdapter(activity, "members", section)
    /**
     * The "experts" tab string is what makes this adapter's titles red.
     */
    private val expertsAdapter = CommunityContributorAdapter(activity, "experts", section)
    private val membersList = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ActionTracker.contextOf(this), RecyclerView.VERTICAL, false)
        adapter = membersAdapter
    }
    private val expertsList = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ActionTracker.contextOf(this), RecyclerView.VERTICAL, false)
        adapter = expertsAdapter
    }

    fun setExperts(experts: List<Commentary>) {
        // Appends to what the experts adapter already holds, so passing the same list twice shows
        // each entry twice.
        expertsAdapter.addContributors(experts)
    }

    fun setMembers(members: List<Commentary>) {
        membersAdapter.addContributors(members)
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.setOnBottomReached(onExpertsBottomReached)
    }

    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        membersAdapter.setOnBottomReached(onMembersBottomReached)
    }

    override fun getCount(): Int {
        // Must match the two-way branches in instantiateItem and getPageTitle.
        return 2
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page key returned by instantiateItem is the RecyclerView itself, so identity
        // comparison is enough.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Position 0 maps to members, and every other position maps to experts.
        val view = if (position == 0) membersList else expertsList
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Detaching keeps the list and its adapter state in the field, ready for the next
        // instantiateItem.
        container.removeView(`object` as View)
    }

    override fun getPageTitle(position: Int): CharSequence {
        val title = if (position == 0)
            activity.resources.getString(R.string.community_group_all_members)
        else
            activity.resources.getString(R.string.community_group_experts)
        return title
    }

    companion object
}
