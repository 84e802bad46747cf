/*
 * Header row for a hidden package: it inflates package_hidden_item, shows the item's message on a
 * single line, and opens mute settings when the manage-muted-sources view is tapped.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import flipboard.core.R
import flipboard.service.Section

class MutedSourcesHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : FeedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_hidden_item, parent, false)) {
    private val messageView: TextView = itemView.findViewById(R.id.package_hidden_item_message)
    private val manageMutedSourcesView: View = itemView.findViewById(R.id.package_hidden_item_manage_muted_sources)

    init {
        // Set once here because the action does not depend on the bound item.
        manageMutedSourcesView.setOnClickListener {
            actionHandler.openMuteSettings()
        }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        // Expects a HiddenPackageItem; newlines become spaces, so "A\nB" shows as "A B".
        messageView.text = itemView.context.getString((packageItem as HiddenPackageItem).messageResId).replace("\n", " ")
    }
}
