/*
 * Long-press drag and drop for lists and grids: the adapter says which items may move, hears each
 * step of a drag (to move the item in its list) and, when the item is dropped, where it started
 * and where it ended.
 */
package draganddrop

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag state lives in the two fields below from the start of a drag, in onSelectedChanged, until
 * it ends in clearView.
 */
class DragAndDropCallback(
    private val adapter: DragAdapter,
    private val layoutManager: LinearLayoutManager,
    private val longPressDragEnabled: Boolean,
) : ItemTouchHelper.Callback() {

    interface DragAdapter {
        fun isItemMovable(viewHolder: RecyclerView.ViewHolder): Boolean

        /** A drag started on the item at [position]. */
        fun onItemSelected(position: Int)

        /** The dragged item passed over [hoverOverViewHolder]. */
        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)

        /** The item that was at [draggedPosition] when the drag started was dropped at [dropPosition]. */
        fun onItemDropped(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder,
                          dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
    }

    /**
     * Holds NO_POSITION between drags; onSelectedChanged sets it when a drag starts.
     */
    private var dragStartPosition = RecyclerView.NO_POSITION
    /**
     * Stays null until onMove accepts a move, so a drag that never passed another item reports no
     * drop.
     */
    private var lastTargetViewHolder: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    /**
     * Swiping is off, so onSwiped has nothing to do.
     */
    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Returning 0 flags means the item cannot be picked up at all.
        if (!adapter.isItemMovable(viewHolder)) return 0
        // The grid check must come first: GridLayoutManager is a LinearLayoutManager, so the
        // orientation branch would otherwise limit grids to one axis.
        val dragFlags = if (layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
        } else if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            ItemTouchHelper.START or ItemTouchHelper.END
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    /**
     * The target must also be movable, so fixed items keep their places and the dragged item
     * cannot land on them.
     */
    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        adapter.isItemMovable(target)

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            // The start position is saved now, because later positions shift as the adapter
            // reorders items in onItemMoved.
            dragStartPosition = viewHolder.bindingAdapterPosition
            lastTargetViewHolder = null
            adapter.onItemSelected(dragStartPosition)
        }
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // NO_POSITION means a holder is not bound to a current adapter position; returning false
        // refuses that move.
        if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION || target.bindingAdapterPosition == RecyclerView.NO_POSITION) {
            return false
        }
        adapter.onItemMoved(viewHolder, target)
        lastTargetViewHolder = target
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // After the moves, the dragged holder's position is its new slot. For example, a drag that
        // starts at 2 and is moved over 3 and 4 ends at 4 and reports onItemDropped(2, holder, 4,
        // last target).
        val dropPosition = viewHolder.bindingAdapterPosition
        val target = lastTargetViewHolder
        // Nothing is reported when the item ends where it started, or when no move happened.
        if (dragStartPosition != RecyclerView.NO_POSITION && dropPosition != RecyclerView.NO_POSITION &&
            dropPosition != dragStartPosition && target != null) {
            adapter.onItemDropped(dragStartPosition, viewHolder, dropPosition, target)
        }
        // The reset makes the next drag start with no leftover start position or target.
        dragStartPosition = RecyclerView.NO_POSITION
        lastTargetViewHolder = null
    }
}
