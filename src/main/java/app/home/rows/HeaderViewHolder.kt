/*
 * Binds a group header row. It shows the title and, only when the item has a section link, a
 * view-all control that forwards that link to the listener.
 */
package app.home.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import flipboard.core.R

internal class HeaderViewHolder(parent: ViewGroup, eventHandler: TvHomeView.Listener) :
    RowViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_group_header, parent, false)
    ) {
    private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_group_header_title)
    private val viewAllView: View = itemView.findViewById(R.id.flipboard_tv_home_group_header_view_all)
    /**
     * Set by bind and read by the click listener, so a click always uses the item last bound to
     * this recycled holder.
     */
    private lateinit var groupHeaderItem: HeaderItem

    init {
        viewAllView.setOnClickListener {
            groupHeaderItem.sectionLink?.let { sectionLink ->
                eventHandler.onSectionLinkClick(sectionLink)
            }
        }
    }

    override fun bind(item: RowItem) {
        item as HeaderItem
        groupHeaderItem = item
        titleView.text = item.title
        viewAllView.isVisible = item.sectionLink != null
    }
}
