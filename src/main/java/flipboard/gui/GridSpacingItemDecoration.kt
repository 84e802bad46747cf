/*
 * Computes left, right and top insets for grid items so that horizontal spacing is shared evenly
 * across each row. Items in later columns get a larger left inset and a smaller right inset. The
 * two sides are swapped for right-to-left layouts. Layout managers other than GridLayoutManager
 * get no offsets.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dpToPx

/**
 * Handles padding for items in a [GridLayoutManager] where not all items may be the same size
 *
 * Supports RTL and LTR layouts
 * Horizontal space is assumed to be supplied between items
 * Vertical space is assumed to only exist between rows
 */
class GridSpacingItemDecoration(
    context:Context,
    private val spanCount: Int,
    private val horizontalSpacingPx: Int = dpToPx(context,2f),
    private val verticalSpacingPx: Int = dpToPx(context,2f)
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val spanRowStart = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
            val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
            // This is the last column the item covers. The modulo keeps it within 0 to
            // spanCount-1.
            val spanRowEnd = (spanRowStart + spanSize - 1) % spanCount
            // Example with spanCount 3 and spacing 6: columns 0, 1 and 2 get left insets of 0, 2
            // and 4 and right insets of 4, 2 and 0. Every adjacent pair therefore sums to 6, and
            // the outer edges stay flush.
            val left = ((spanRowStart % spanCount) * horizontalSpacingPx) / spanCount
            val right = horizontalSpacingPx - (spanRowEnd + 1) * horizontalSpacingPx / spanCount
            // The mirrored insets keep the first column flush against the start edge in RTL.
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = right
                outRect.right = left
            } else {
                outRect.left = left
                outRect.right = right
            }
            if (position > spanRowStart) {
                outRect.top = verticalSpacingPx
            }
        }
    }

    companion object
}
