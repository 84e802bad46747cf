package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.Magazine
import melsarix.MelsaRixItem

/**
 * A fixed (non-scrolling) grid of magazine tiles, at most [setMaxRows] rows of [columns] tiles,
 * for lists shown inside another list (the related magazines under the comments). A tap opens the
 * magazine.
 */
class StaticMelsaRix @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val columns = 3
    private var maxRows = Int.MAX_VALUE

    init {
        orientation = VERTICAL
    }

    fun setMaxRows(rows: Int) {
        maxRows = rows
    }

    fun setMagazines(magazines: List<Magazine>) {
        removeAllViews()
        magazines.take(maxRows.toLong().times(columns).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .chunked(columns)
            .forEach { rowMagazines ->
                val row = LinearLayout(context).apply { orientation = HORIZONTAL }
                rowMagazines.forEach { magazine ->
                    val tile = MagazineTileView(context)
                    tile.bindGridItem(MelsaRixItem.MagazineTile(magazine), true, false, R.drawable.light_gray_box)
                    tile.setOnClickListener {
                        magazine.remoteid?.let { SectionLauncher.fromRemoteId(it).start(context, "related_magazines") }
                    }
                    row.addView(tile, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                // Keep tiles the same width in a short last row
                repeat(columns - rowMagazines.size) {
                    row.addView(android.view.View(context), LayoutParams(0, 0, 1f))
                }
                addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
    }
}
