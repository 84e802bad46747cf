/*
 * Gives explore tabs two RecyclerView holder kinds: one finds a ListView in its inflated view, the
 * other wraps a CarouselPage presenter's view.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

sealed class ExploreTabHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    class ListTabHolder(itemView: View) : ExploreTabHolder(itemView) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
    }

    class PresenterTabHolder(val presenter: CarouselPage) : ExploreTabHolder(presenter.view)

    companion object
}
