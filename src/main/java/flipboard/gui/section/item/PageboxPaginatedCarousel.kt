package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** A pagebox shown as a horizontal carousel that snaps one card at a time. */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : PageboxList(context, attrs) {
    init {
        PagerSnapHelper().attachToRecyclerView(listView)
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager =
        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
}
