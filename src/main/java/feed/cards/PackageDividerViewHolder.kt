package feed.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.service.Section

/**
 * View holder for a package divider; it has nothing to bind.
 */
class PackageDividerViewHolder(
    parent: ViewGroup,
) : FeedViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.package_divider, parent, false
    )
) {
    override fun bind(packageItem: ListItem, section: Section) {

    }

}
