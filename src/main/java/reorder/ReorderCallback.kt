/*
 * Drag (and optionally swipe) handling for reorderable lists: which rows may move is asked of the
 * listener, every step of a drag is passed on as it happens, and when the row is dropped the
 * listener hears the whole move once, from the start position to the final one.
 */
package reorder

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ReorderCallback(
    private val listener: Listener,
    private val layoutManager: LinearLayoutManager,
    private val supportsSwipeDelete: Boolean = false,
) : ItemTouchHelper.Callback() {

    interface Listener {
        /** Whether the row of [viewHolder] may be dragged, and others dragged past it. */
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        fun onItemSwiped(position: Int)

        /** One step of a drag: the dragged row passes [targetViewHolder]. */
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)

        /** The dragged row was dropped: it moved from [fromPosition] to [toPosition]. */
        fun onItemMoved(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder, toPosition: Int, toViewHolder: RecyclerView.ViewHolder)
    }

    private var dragFromPosition = RecyclerView.NO_POSITION
    private var dragToPosition = RecyclerView.NO_POSITION
    private var dragFromViewHolder: RecyclerView.ViewHolder? = null
    private var dragToViewHolder: RecyclerView.ViewHolder? = null

    // Drags start from the rows' handles, not from long presses.
    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = supportsSwipeDelete

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.canDrag(viewHolder)) return 0
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = if (supportsSwipeDelete) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
        if (dragFromPosition == RecyclerView.NO_POSITION) {
            dragFromPosition = from
            dragFromViewHolder = viewHolder
        }
        dragToPosition = to
        dragToViewHolder = target
        // Moving the first visible row would scroll the list with it; keep the list where it is.
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val firstView = layoutManager.findViewByPosition(firstVisible)
        val offset = firstView?.let { layoutManager.getDecoratedTop(it) - layoutManager.getTopDecorationHeight(it) } ?: 0
        listener.onItemMove(viewHolder, target)
        if (from == firstVisible || to == firstVisible) {
            layoutManager.scrollToPositionWithOffset(firstVisible, offset)
        }
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onItemSwiped(viewHolder.bindingAdapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val fromViewHolder = dragFromViewHolder
        val toViewHolder = dragToViewHolder
        if (dragFromPosition != RecyclerView.NO_POSITION && dragToPosition != dragFromPosition &&
            fromViewHolder != null && toViewHolder != null) {
            listener.onItemMoved(dragFromPosition, fromViewHolder, dragToPosition, toViewHolder)
        }
        dragFromPosition = RecyclerView.NO_POSITION
        dragToPosition = RecyclerView.NO_POSITION
        dragFromViewHolder = null
        dragToViewHolder = null
    }
}
