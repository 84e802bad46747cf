/*
 * Binds paged view-history entries to RecyclerView rows. The paging library supplies the items and
 * diffs them with the entity's callback. Each row is inflated from a tiny generic layout and bound
 * through a holder that shares one action handler and section. The injected layout manager lets
 * callers read which loaded entries are on screen.
 */
package flipboard.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads2.SectionActionHandler
import flipboard.core.R
import flipboard.service.Section
import history.search.ViewHistoryViewHolder

class ViewHistoryAdapter(
    private val actionHandler: SectionActionHandler,
    private val layoutManager: LinearLayoutManager,
    private val section: Section
) :
    PagingDataAdapter<ViewHistoryEntity, ViewHistoryViewHolder>(ViewHistoryEntity.DIFF_CALLBACK) {
    /**
     * Widens the on-screen range by extraItemsThreshold on each side and clamps both ends to valid
     * indices, so an out-of-range position such as -1 still yields a range. For example, 10 items
     * with rows 2..4 visible and a threshold of 3 give items 0..7.
     */
    fun getVisibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntity> = with(itemCount) {
        if (this == 0)
            emptyList()
        else {
            val startIndex = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, this - 1)
            val endIndex = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, this - 1)
            snapshot().items.subList(startIndex, endIndex + 1)
        }
    }

    override fun onBindViewHolder(holder: ViewHistoryViewHolder, position: Int) {
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.generic_item_tiny, parent, false)
        return ViewHistoryViewHolder(view, actionHandler, section)
    }
}
