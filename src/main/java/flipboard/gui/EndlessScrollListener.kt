package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * A scroll listener for infinite scrolling
 * @param layoutManager the Recyclerview's layout manager
 * @param onLoadMore callback for when a page load more should be run
 */
class EndlessScrollListener(
        private val layoutManager: RecyclerView.LayoutManager,
        private val onLoadMore: () -> Unit
) : RecyclerView.OnScrollListener() {
    // The minimum amount of items to have below the last visible position before loading more
    private val visibleThreshold = 5
    private var page = 0
    private var previousTotal = 0
    private var loading = false
    private var startPage = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val lastVisibleItem = layoutManager.run {
            when (this) {
                is StaggeredGridLayoutManager -> {
                    val lastVisibleItemPositions = findLastVisibleItemPositions(null)
                    lastVisibleItemPositions.maxOrNull() ?: 0
                }
                is LinearLayoutManager -> findLastVisibleItemPosition()
                else -> 0
            }
        }
        layoutManager.apply {
            val totalItemCount = itemCount

            // If the total item count dropped, assume the
            // list is invalidated and should be reset back to initial state
            if (totalItemCount < previousTotal) {
                page = startPage
                previousTotal = totalItemCount
                if (totalItemCount == 0) {
                    loading = true
                }
            }

            // If it's still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading
            if (loading && totalItemCount > previousTotal) {
                loading = false
                previousTotal = totalItemCount
            }

            // If it isn't currently loading, we check to see if we have breached
            // the visibleThreshold and need to reload more data.
            // If we do need to reload some more data, we execute onLoadMore to fetch the data.
            if (!loading && (lastVisibleItem + visibleThreshold) > totalItemCount) {
                loading = true
                page++
                onLoadMore()
            }
        }
    }

    fun reset() {
        layoutManager.apply {
            page = startPage
            previousTotal = 0
            loading = true
        }
    }
}
