/*
 * Shows a franchise group header with a title, a subtitle that is hidden when empty, and an
 * opt-out control.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import app.ads2.SectionActionHandler
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.service.Section

class GroupHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)
) {
    private val titleView: TextView = itemView.findViewById(R.id.package_group_header_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_group_header_subtitle)
    /**
     * The click handler reads groupHeaderItem, so it relies on bind having run first.
     */
    private val optOutView: View = itemView.findViewById<View>(R.id.package_group_header_opt_out).apply {
        setOnClickListener {
            actionHandler.optOutSource(groupHeaderItem.franchiseItem)
        }
    }
    private lateinit var groupHeaderItem: FranchiseHeaderItem

    override fun bind(packageItem: ListItem, section: Section) {
        groupHeaderItem = packageItem as FranchiseHeaderItem
        titleView.setText(groupHeaderItem.title)
        AndroidUtils.setTextOrHide(subtitleView, groupHeaderItem.description)
        // The opt-out control is shown only when a title exists and the franchise item carries an
        // opt-out section link.
        optOutView.isVisible = groupHeaderItem.title != null && groupHeaderItem.franchiseItem.value.optOutSectionLink != null
    }
}
