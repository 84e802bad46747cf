/*
 * Keeps each floater's link to its list row current as rows attach to and detach from the
 * RecyclerView. Only PositionViewHolder rows take part, and the value from getCount() is used as
 * the floater key.
 */
package flipboard.gui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ChildAttachListener(
        private val recyclerView: RecyclerView,
        private val manager: FloaterManager
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewDetachedFromWindow(view: View) {
        val viewHolder = recyclerView.getChildViewHolder(view)
        if (viewHolder is PositionViewHolder) {
            val key = viewHolder.getCount()
            // Only the view is cleared. The position stays, so layoutFloater can still place a
            // floating floater whose row has scrolled away.
            manager.floaters[key]?.itemView = null
        }
    }

    override fun onChildViewAttachedToWindow(view: View) {
        val viewHolder = recyclerView.getChildViewHolder(view)
        if (viewHolder is PositionViewHolder) {
            val key = viewHolder.getCount()
            manager.floaters[key]?.run {
                itemView = viewHolder.itemView
                // The binding adapter position is what layoutFloater compares with the visible
                // range.
                position = viewHolder.bindingAdapterPosition
            }
        }
    }
}
