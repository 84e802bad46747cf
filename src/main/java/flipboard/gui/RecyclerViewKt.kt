package flipboard.gui

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.currentCompletelyVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    val layoutManager = layoutManager as? LinearLayoutManager
    val adapter = adapter

    if (layoutManager == null || adapter == null || adapter.s() <= 0) {
        return emptyList()
    }

    val size = adapter.s() - 1
    val startPosition = layoutManager.e2().coerceIn(0, size)
    val endPosition = layoutManager.j2().coerceIn(0, size)

    return (startPosition..endPosition).mapNotNull { i -> this.e0(i) }
}

fun ViewGroup.MarginLayoutParams.setMarginsRelative(horizontal: Int, vertical: Int, end: Int, bottom: Int) {
    marginStart = horizontal
    topMargin = vertical
    marginEnd = end
    bottomMargin = bottom
    resolveLayoutDirection(layoutDirection)
}
