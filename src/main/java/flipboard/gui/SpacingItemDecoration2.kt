/*
 * Item decoration that adds top spacing above the first row of a spanned list and sets no other
 * offsets.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration2(
    private val spanCount: Int,
    private val spacingHeight: Int
) : RecyclerView.ItemDecoration() {

    // Only items in the first row get top spacing
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // With spanCount 3, adapter positions 0 to 2 get spacingHeight on top and positions from 3
        // get 0; a position of -1 is also below spanCount.
        outRect.set(
            0, if (parent.getChildAdapterPosition(view) < spanCount) spacingHeight else 0, 0, 0
        )
    }
}
