/*
 * A row showing one section by its title; a tap opens the section through the listener.
 */
package app.home.rows

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R

/**
 * Inflates the TV home group-header layout and reuses it as a row for a single section.
 */
internal class SectionRow(parent: ViewGroup, eventHandler: TvHomeView.Listener) :
    RowViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_group_header, parent, false)
    ) {
    private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_group_header_title)
    private var sectionLink: ValidSectionLink? = null

    init {
        // The header's view-all control is hidden; the whole row takes the tap instead.
        itemView.findViewById<android.view.View>(R.id.flipboard_tv_home_group_header_view_all).isVisible = false
        // The listener reads the link at tap time, so a recycled row opens the link it was last
        // bound to, and a tap before any bind does nothing.
        itemView.setOnClickListener { sectionLink?.let { eventHandler.onSectionLinkClick(it) } }
    }

    override fun bind(item: RowItem) {
        sectionLink = (item as SectionLinkItem).link
        titleView.text = sectionLink?.title
    }
}
