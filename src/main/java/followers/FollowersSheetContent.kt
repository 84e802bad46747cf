/*
 * Builds the followers sheet for one user: it inflates the layout, shows follower counts split
 * into profile, magazine and fediverse followers, and pages through the follower list in a
 * RecyclerView. Paging is driven by FollowersAdapter. The adapter starts with only its loading
 * row, binding that row calls fetchFollowers, and each page's key is kept in nextPageKey for the
 * next request. After each response renderEmptyState switches between the list and an empty or
 * error state. The counts come from a separate commentary fetch started in init and are applied to
 * the views through rootView.post.
 */
package followers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.ViewBindings
import flipboard.gui.section.LinkRouter
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.UserListResult
import flipboard.service.FlipboardApp
import flipboard.util.SocialHelper
import util.formatCount
import observers.ResultObserver
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils.getQuantityStringFormatted
import app.util2.setTextOrHide

class FollowersSheetContent(
    private val context: Context,
    private val userId: String
) {
    val rootView: View = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
    /**
     * Page key for the next getFollowers call. It is null for the first page, then replaced by
     * each non-empty response's key. A null key after a response means no further page, so no
     * loading row is added.
     */
    private var nextPageKey: String? = null

    /**
     * Evaluated once at construction. It selects the invite-friends empty state instead of the
     * plain one when the sheet shows the current user's own followers.
     */
    private val isSelf: Boolean = userId == FlipboardApp.app().currentUser.uid

    // region views
    private val emptyStateTitle: TextView = rootView.findViewById(R.id.followers_list_empty_state_title)
    private val emptyStateContainer: View = rootView.findViewById(R.id.followers_list_empty_state_container)
    private val emptyStateIcon: ImageView = rootView.findViewById(R.id.followers_list_empty_state_icon)
    private val emptyStateDescription: TextView = rootView.findViewById(R.id.followers_list_empty_state_description)
    private val emptyStateButton: TextView = rootView.findViewById(R.id.followers_list_empty_state_button)

    private val listContainer: View = rootView.findViewById(R.id.followers_list_container)
    private val profileCountView: TextView = rootView.findViewById(R.id.followers_list_count_flipboard_profile)
    private val magazineCountView: TextView = rootView.findViewById(R.id.followers_list_count_flipboard_magazines)
    private val fediverseCountView: TextView = rootView.findViewById(R.id.followers_list_count_fediverse)
    private val recyclerView: RecyclerView = rootView.findViewById(R.id.followers_list_recyclerview)
    //endregion

    //region attributes
    private val emailSubject: String by ViewBindings.lazyString(context, R.string.follow_invite_email_subject)
    private val emailBody: String by ViewBindings.lazyString(context, R.string.follow_invite_email_body_html)
    //endregion

    //region other
    private val adapter = FollowersAdapter()
    //endregion

    //region init
    init {
        emptyStateButton.setOnClickListener(this::onInviteClicked)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        adapter.onItemClick = { sectionLink ->
            LinkRouter
                .fromFeedLinkWithReferrer(sectionLink)
                .startActivity(context, "followers_list")
        }
        // The adapter calls this when its trailing loading row is first bound after a page came
        // (or a fetch failed), so each page request is triggered by that row coming into view.
        adapter.onLoadMore = { fetchFollowers() }

        // Commentary key built from userId. The response is only used when its first item's id
        // equals this key.
        val authorCommentaryKey = "flipboard-_posts_:m:$userId-0"

        FlipboardApp.app().fetchCommentary(listOf(authorCommentaryKey)) { result: CommentaryResult<FeedItem> ->
            if (result.items.isNotEmpty()) {
                if (authorCommentaryKey == result.items[0].id) {

                    val magazinesTotalSubscribers = result.items[0].subscribersCount
                    val flipboardProfileSubscribers =
                        result.items[0].authorFollowerCount
                    val fediverseSubscribers = result.items[0].authorFediverseFollowerCount
                    // Magazine followers are whatever remains of the total after profile and
                    // fediverse followers, with a missing fediverse count taken as 0. For example,
                    // 1000 total, 300 profile and 200 fediverse give 500.
                    val flipboardMagazineSubscribers =
                        magazinesTotalSubscribers - flipboardProfileSubscribers - (fediverseSubscribers
                            ?: 0)

                    // View.post queues the count update onto the UI thread, where view changes
                    // must be made.
                    rootView.post {
                        // A magazine remainder of zero or below is passed as null instead of a
                        // count, so only a positive number is formatted.
                        updateCounts(flipboardProfileSubscribers,
                            if (flipboardMagazineSubscribers <= 0) null else flipboardMagazineSubscribers,
                            fediverseSubscribers)
                    }
                } else {
                    // When the first item has a different id the counts are hidden. An empty
                    // result leaves them untouched.
                    rootView.post { hideCounts() }
                }
            }
        }

        // Adding nothing with shouldLoadMore true leaves only the loading row, and binding that
        // row starts the first fetchFollowers call.
        adapter.addItems(emptyList(), true)
    }
    //endregion

    private fun onInviteClicked(view: View) {
        SocialHelper.sendText(context, emailSubject, emailBody, null)
    }

    /**
     * Each count is formatted with formatCount inside its matching plural string, and
     * setTextOrHide either sets that text or hides the view.
     */
    private fun updateCounts(profileSubscribers: Int, magazinesTotalSubscribers: Int?, fediverseSubscribers: Int?) {
        profileCountView.setTextOrHide(context.resources.getQuantityString(R.plurals.follower_count_flipboard_profile, profileSubscribers, profileSubscribers.formatCount()))
        magazineCountView.setTextOrHide(context.resources.getQuantityStringFormatted(R.plurals.follower_count_flipboard_magazine, magazinesTotalSubscribers) { it.formatCount() })
        fediverseCountView.setTextOrHide(context.resources.getQuantityStringFormatted(R.plurals.follower_count_fediverse, fediverseSubscribers) { it.formatCount() })
    }

    private fun hideCounts() {
        profileCountView.visibility = View.GONE
        magazineCountView.visibility = View.GONE
        fediverseCountView.visibility = View.GONE
    }

    private fun renderEmptyState(isError: Boolean) {
        // This also covers the case where only the loading row is left, for example when the first
        // page came back empty.
        if (adapter.isEmptyOrLoading) {
            when {
                isError -> {
                    emptyStateIcon.setImageResource(R.drawable.ic_error_outline_black)
                    emptyStateTitle.setText(
                        if (FlipboardApp.app().networkManager.isConnected()) {
                            R.string.find_friends_request_error_text
                        } else {
                            R.string.find_friends_no_internet_text
                        })
                    emptyStateDescription.visibility = View.GONE
                    emptyStateButton.visibility = View.GONE
                }
                // The user's own empty list shows the description and the invite button wired to
                // onInviteClicked. Anyone else's empty list gets only a title.
                isSelf -> {
                    emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                    emptyStateTitle.setText(R.string.zero_state_followers_title)
                    emptyStateDescription.visibility = View.VISIBLE
                    emptyStateButton.visibility = View.VISIBLE
                }
                else -> {
                    emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                    emptyStateTitle.setText(R.string.follow_someone_else_empty_followers_list)
                    emptyStateDescription.visibility = View.GONE
                    emptyStateButton.visibility = View.GONE
                }
            }
            emptyStateContainer.visibility = View.VISIBLE
            listContainer.visibility = View.GONE

        } else {
            emptyStateContainer.visibility = View.GONE
            listContainer.visibility = View.VISIBLE
        }
    }

    private fun fetchFollowers() {
        // Requests the page for nextPageKey. The call is subscribed on the IO thread and its
        // results are observed on the main thread.
        FlipboardApp.app().accountService.client
            .getFollowers(userId, nextPageKey)
            .subscribeOnIoThread()
            .observeOnMainThread()
            .subscribe(
                object : ResultObserver<UserListResult>() {
                    override fun onResult(result: UserListResult) {
                        // A null or empty page leaves nextPageKey and the adapter unchanged. The
                        // loading row therefore stays, and renderEmptyState shows the empty state
                        // if nothing else is listed.
                        result.items?.let { items ->
                            if (items.isNotEmpty()) {
                                nextPageKey = result.pageKey

                                val canLoadMore = nextPageKey != null
                                // With no page key, no new loading row is appended, which ends
                                // paging.
                                adapter.addItems(items, canLoadMore)
                            }
                        }
                        renderEmptyState(false)
                    }

                    override fun onError(e: Throwable) {
                        // On failure the loading row stays in place and asks again when it is next
                        // bound. The error state only appears when no followers have been shown yet.
                        adapter.loadMoreRequested = false
                        renderEmptyState(true)
                    }
                }
            )
    }
}
