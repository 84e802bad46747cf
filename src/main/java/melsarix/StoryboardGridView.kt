/*
 * Shows a list of TocSection entries as a vertical grid of magazine tiles and reports taps through
 * the onClickSection callback. The column count is fixed once in the constructor from the
 * available width. setSections replaces the shared items list and refreshes the adapter. The inner
 * adapter and view holders read that outer list directly, and each holder tints its tile with a
 * placeholder color picked by position.
 */
package melsarix

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager

class StoryboardGridView (
    context: Context,
    private val onClickSection: (TocSection) -> Unit
){
    val recyclerView: RecyclerView = RecyclerView(context)

    private val adapter = SectionAdapter()

    private val items = mutableListOf<TocSectionItem>()

    init {
        // On tablets the grid is bounded by the profile width dimension rather than the full
        // screen width.
        val width =
            if (FlipboardManager.instance.isTablet) {
                context.resources.getDimensionPixelSize(R.dimen.profile_width)
            } else {
                context.resources.displayMetrics.widthPixels
            }
        val tileSize = context.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        // Integer division drops any partial tile: 1080 px over 320 px tiles gives 3 columns.
        val columns = width / tileSize

        recyclerView.layoutManager = GridLayoutManager(context, columns, RecyclerView.VERTICAL, false)
        // The decoration gets the same column count so its spacing matches the layout's span
        // count.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(context, columns))

        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun setSections(tocSections:List<TocSection>) {
        // Replaces rather than appends: old items are dropped before the new sections are wrapped,
        // then the whole adapter is redrawn.
        items.clear()
        items.addAll(tocSections.map{
            TocSectionItem(it)
        })
        adapter.notifyDataSetChanged()
    }


    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TileViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TileViewHolder) {
                holder.bind(items[position], position)
            }
        }
    }

    private inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        MagazineTileView(parent.context)
    ) {
        /**
         * Assigned in bind; the click listener reads it at tap time, so a recycled holder reports
         * the section it currently shows.
         */
        private lateinit var item: TocSectionItem
        private val tileView: MagazineTileView = itemView as MagazineTileView
        init {
            tileView.setOnClickListener{
                onClickSection(item.section)
            }
        }

        fun bind(item: TocSectionItem, position: Int) {
            this.item = item
            // Colors cycle by position: with four colors, position 5 uses index 1.
            val placeholderColor = SectionMenu.placeholderColors[position % SectionMenu.placeholderColors.size]
            tileView.bindTocSection(item.section, placeholderColor)

        }
    }
}
