/*
 * Adds horizontal gaps between RecyclerView items, with edgeSpace before the first item and after
 * the last.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(horizontalSpace: Int, private val edgeSpace: Int = horizontalSpace) : RecyclerView.ItemDecoration() {
    /**
     * Each side of a gap gets half, so an odd space loses one pixel: 15 gives 7 plus 7.
     */
    private val halfSpacing: Int = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        parent.adapter?.let {
            val position = parent.getChildAdapterPosition(view)
            when (position) {
                0 -> outRect.set(edgeSpace, 0, halfSpacing, 0)
                // A list of one item takes the first branch, so it gets edge space only on its
                // left.
                it.itemCount - 1 -> outRect.set(halfSpacing, 0, edgeSpace, 0)
                else -> outRect.set(halfSpacing, 0, halfSpacing, 0)
            }
        }
    }
}
