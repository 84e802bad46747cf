/*
 * Assembles the history screen's views in code and wires the action bar in onCreate. Every load,
 * whether the first one, a search or a change of text, cancels the previous paging job before
 * starting a new one. Only one flow ever feeds the adapter. Time on the screen is tracked through
 * a SectionTracker kept in the shared model, which onDestroy logs.
 */
package flipboard.history

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActionHandler
import app.ads2.SectionStateStore
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.SectionTracker
import flipboard.service.Section
import history.search.HistoryActionBar
import history.search.ViewHistoryPagingSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The view history screen: an action bar (title, clear, search) over the list of recently read
 * items, newest first, paged from [ViewHistoryDatabase]. Typing in the search field reloads the list
 * with the items whose title, publisher or domain match; tapping an item opens it.
 */
class ViewHistoryPresenter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val model: SectionStateStore,
    private val navFrom: String,
) {
    private val actionBar = HistoryActionBar(activity)
    private val layoutManager = LinearLayoutManager(activity)
    /**
     * getOrPut keeps one tracker per section in the shared model. A new presenter for the same
     * section reuses it rather than starting a fresh one.
     */
    private val sectionTracker: SectionTracker =
        model.getSectionViewStates().getOrPut(section) { SectionTracker(isScrollingFeed = true) }
    private val actionHandler = SectionActionHandler(
        activity = activity,
        parentSection = null,
        section = section,
        model = model,
        navFromItem = null,
        notifyMutedSourcesChanged = null,
        navContext = "view_history",
        similarArticleHandler = null,
    )
    private val adapter = ViewHistoryAdapter(actionHandler, layoutManager, section)
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = this@ViewHistoryPresenter.layoutManager
        adapter = this@ViewHistoryPresenter.adapter
    }
    private val emptyView = TextView(activity).apply {
        setText(R.string.part8_view_history_empty)
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    /**
     * The single job that collects pages into the adapter. It is cancelled on every reload, on
     * clear and in onDestroy.
     */
    private var pagingJob: Job? = null

    val rootView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(actionBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(FrameLayout(activity).apply {
            addView(recyclerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(emptyView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun onCreate(savedInstanceState: Bundle?) {
        actionBar.titleView.text = section.title ?: activity.getString(R.string.view_history_section_title)
        actionBar.onClickBack = { activity.finish() }
        // Blank search text becomes null, which loads the full history. For example, "  " gives
        // null and " bbc " gives "bbc".
        actionBar.searchTextChangedCallback = { text -> loadHistory(text.trim().ifEmpty { null }) }
        actionBar.clearButton.setOnClickListener {
            ViewHistoryHelper.confirmClearHistory(activity, ViewHistoryDatabase.getInstance()) {
                // The rows are deleted in the background right after this: show the emptied list now.
                pagingJob?.cancel()
                // Cancelling first stops the running flow from submitting rows again over the
                // empty list.
                adapter.submitData(activity.lifecycle, PagingData.empty())
            }
        }
        // Shown only after a refresh has finished with no rows. The empty text stays hidden while
        // a refresh is loading or has failed.
        adapter.addLoadStateListener { loadStates ->
            emptyView.visibility = if (loadStates.refresh is LoadState.NotLoading && adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
        // Entry is logged before the first load starts.
        sectionTracker.logSectionEnter(section, navFrom)
        loadHistory(null)
    }

    /** Pages the history (of [query] when one is typed) into the list. */
    private fun loadHistory(query: String?) {
        // Without this cancel, a slower earlier query could still submit its pages over the
        // results of the new search.
        pagingJob?.cancel()
        val dao = ViewHistoryDatabase.getInstance().viewHistoryDao()
        pagingJob = activity.lifecycleScope.launch {
            // The factory builds a new paging source for each generation. collectLatest drops the
            // previous PagingData when a new one arrives.
            Pager(PagingConfig(pageSize = PAGE_SIZE)) { ViewHistoryPagingSource(dao, query) }
                .flow
                .collectLatest { adapter.submitData(it) }
        }
    }

    /** Closes the search field if it is open; true when it was (the back press is used up). */
    fun isSearchExpanded(): Boolean = actionBar.closeSearchIfOpen()

    fun setResumed(resumed: Boolean, trackTime: Boolean) {
        // With trackTime false, the tracker is left as it is.
        if (trackTime) {
            if (resumed) sectionTracker.resume() else sectionTracker.pause()
        }
    }

    fun onDestroy() {
        // The job is cancelled before the view is logged, so no further pages are submitted to a
        // screen that is going away.
        pagingJob?.cancel()
        sectionTracker.logSectionViewed(section, navFrom)
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
