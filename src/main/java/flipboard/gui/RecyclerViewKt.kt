/*
 * Extensions for RecyclerView and margin layout params: listing the fully visible view holders,
 * and setting margins.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The first and last fully visible positions are clamped into the adapter's range, so a -1 for
 * none becomes 0, and positions with no bound holder are left out.
 */
fun RecyclerView.currentCompletelyVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    val layoutManager = layoutManager as? LinearLayoutManager
    val adapter = adapter

    if (layoutManager == null || adapter == null || adapter.itemCount <= 0) {
        return emptyList()
    }

    val size = adapter.itemCount - 1
    val startPosition = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, size)
    val endPosition = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, size)

    return (startPosition..endPosition).mapNotNull { i -> this.findViewHolderForAdapterPosition(i) }
}

fun ViewGroup.MarginLayoutParams.setMarginsRelative(horizontal: Int, vertical: Int, end: Int, bottom: Int) {
    // The first two arguments go to the start and top margins.
    marginStart = horizontal
    topMargin = vertical
    marginEnd = end
    bottomMargin = bottom
    // Resolves the start and end margins against the layout direction, so they map onto left and
    // right.
    resolveLayoutDirection(layoutDirection)
}

/** Sets the margins of this view's layout params (when they have margins) and asks for a new layout. */
fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left, top, right, bottom)
    layoutParams = params
}
