/*
 * Reaches the page views of a ViewPager2, which keeps them in an inner RecyclerView.
 */
package pager

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

object ViewPager2Helper {
    /** The view holder of the page shown now, or null before the pages are laid out. */
    fun findCurrentViewHolder(viewPager: ViewPager2): RecyclerView.ViewHolder? {
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return null
        return recyclerView.findViewHolderForAdapterPosition(viewPager.currentItem)
    }
}
