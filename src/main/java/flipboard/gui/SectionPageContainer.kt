/*
 * Inflates a single layout holding a page list wrapper and an empty-state text view, and shows
 * exactly one of them at a time.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R

// Includes an ActivePageRecyclerViewWrapper  and a TextView to display when the list is empty.
// Shows the TextView if showEmptyState is true, shows the list otherwise
class SectionPageContainer(context: Context) : FrameLayout(context) {

    private val recyclerView: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView

    init {
        // The layout must be inflated into this frame before the lookups below can find either
        // child.
        inflate(context, R.layout.list_with_empty_state, this)
        recyclerView = findViewById(R.id.empty_list_state_recycler_view)
        emptyStateView = findViewById(R.id.empty_list_state_empty_state_view)
    }

    fun showEmptyState(show: Boolean) {
        // GONE rather than INVISIBLE, so the hidden view takes no space in the frame.
        emptyStateView.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    fun getActivePageRecyclerViewWrapper() = recyclerView
}
