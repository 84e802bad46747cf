/*
 * Shows one tab's notification list inside the pager. bind stores the tab and mirrors the
 * repository's state flow for it through applyState. It cancels any earlier collection, so a
 * holder never follows two tabs at once. Swipe-to-refresh, reaching the end of the list and
 * detaching from the window all call NotificationsRepository for the bound type. They do nothing
 * before bind. applyState filters and converts feed items, passes them to the commentary fetcher,
 * and appends a loading row or substitutes a network error row when the state calls for it.
 */
package notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EndlessScrollListener
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class NotificationsPageHolder(
    private val activity: FlipboardActivity,
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.notifications_page,
        parent, false
    )
) {

    private val emptyView: View = itemView.findViewById(R.id.notifications_empty_view)
    private val emptyText: TextView = itemView.findViewById(R.id.notifications_empty_text)
    private val emptySubText: TextView = itemView.findViewById(R.id.notifications_empty_subtext)
    private val swipeRefresh: SwipeRefreshLayout =
        itemView.findViewById<SwipeRefreshLayout>(R.id.notifications_swipe_refresh)
            .apply {
                isEnabled = true
                setColorSchemeResources(R.color.brand_red)
                setOnRefreshListener {
                    // type stays null until bind, so a pull before binding does nothing.
                    type?.let {
                        // refreshSection returns false when no fetch started, so the spinner is
                        // stopped here; otherwise applyState stops it once the flow reports the
                        // refresh is over.
                        if (!NotificationsRepository.getInstance().refreshSection(it)) {
                            isRefreshing = false
                        }
                    }
                }
            }
    private val layoutManager = LinearLayoutManager(activity)
    private val adapter: NotificationAdapter = NotificationAdapter(activity).also { notificationAdapter ->
        notificationAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // Only the full onChanged notification toggles the empty view; range notifications
                // do not reach this override.
                emptyView.visibility = if (notificationAdapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        })
    }
    /**
     * Loads the next page, but refreshIfStale does so only when the section already has items.
     */
    private val pageScrollListener = EndlessScrollListener(layoutManager) {
        // on end reached
        type?.let { NotificationsRepository.getInstance().refreshIfStale(it) }
    }
    private val recyclerView: RecyclerView =
        itemView.findViewById<RecyclerView>(R.id.notifications_list).apply {
            layoutManager = this@NotificationsPageHolder.layoutManager
            adapter = this@NotificationsPageHolder.adapter
            addOnScrollListener(pageScrollListener)
        }

    private var type: NotificationTab? = null
    private var stateJob: Job? = null

    init {
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Do nothing
            }

            // Leaving the window marks the newest item as seen, the same step onPageExit takes for
            // the visible page.
            override fun onViewDetachedFromWindow(v: View) {
                updateLastSeen()
            }
        })
    }

    fun bind(type: NotificationTab) {
        this.type = type
        emptyText.setText(type.emptyStateTextResId)
        emptySubText.setText(type.emptyStateSubTextResId)
        val stateFlow = NotificationsRepository.getInstance().getStateFlow(type)
        // Applies the current value at once, so the page does not show another tab's content until
        // the collector starts.
        applyState(stateFlow.value)
        stateJob?.cancel()
        // Runs in the activity's lifecycleScope, so collection lasts until the next bind or the
        // activity's end, not only while attached.
        stateJob = activity.lifecycleScope.launch {
            stateFlow.collect { applyState(it) }
        }
        // true means a fetch happens only when the section has no cached items.
        NotificationsRepository.getInstance().refreshSection(type, true)
    }

    fun getSection(): Section? = type?.let { NotificationsRepository.getInstance().getSection(it) }

    fun getFeedItems(): List<FeedItem> = adapter.getItems()
        .map { it.feedItem }
        .let { items ->
            val first = layoutManager.findFirstVisibleItemPosition()
            // Takes first to last visible inclusive, e.g. positions 3 and 7 give subList(3, 8),
            // five entries; rows without a feedItem are dropped afterwards.
            if (first == RecyclerView.NO_POSITION) emptyList() else items.subList(first, layoutManager.findLastVisibleItemPosition() + 1)
        }
        .filterNotNull()

    fun updateLastSeen() {
        // Passes the dateCreated of the section's first item to the adapter as the newest read
        // time.
        getSection()
            ?.items
            ?.firstOrNull()
            ?.let { adapter.updateNewestReadTimestamp(it.dateCreated) }
    }

    fun scrollToTop() = recyclerView.scrollToPosition(0)

    private fun applyState(state: FeedRefreshState) {
        swipeRefresh.isRefreshing = state.isRefreshing
        if (state.isRefreshing) {
            // A refresh resets the end-of-list listener and jumps to the top so paging starts
            // over.
            pageScrollListener.reset()
            scrollToTop()
        }
        val items: List<NotificationListItem> = state.feed?.run {
            val feedItems = items
                .filterNot {
                    FlipboardManager.getInstance().currentUser.isHidden(it, true)
                }
                .filterNot { it.text?.isBlank() ?: true }
            // The map is built only to hand the items, or the item each was referred by, to the
            // commentary fetcher; the result is not used.
            feedItems
                .map { it.referredByItems?.firstOrNull() ?: it }
                .associateBy { it.socialActivityId!! }
                .also { FlipboardManager.getInstance().commentaryFetcher.fetchForItems(it) }
            feedItems
                .map { NotificationListItem.from(it) }
                .let {
                    // E.g. no items while offline gives only the error row; items online with more
                    // to load get a loading row appended; otherwise the list stays as is.
                    if (it.isEmpty() && !FlipboardManager.getInstance().networkManager.isConnected()) {
                        listOf(NotificationListItem.NetworkCellError)
                    } else if (!isEndOfFeed && it.isNotEmpty() && FlipboardManager.getInstance().networkManager.isConnected()) {
                        it + NotificationListItem.LoadingIndicator
                    } else {
                        it
                    }
                }
        } ?: emptyList()
        adapter.updateItems(state.feed, items)
    }
}
