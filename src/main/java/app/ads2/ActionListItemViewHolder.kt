/*
 * Inflates the action list item layout into the given parent and looks up its title, description,
 * icon, badge and selected-icon views once, so callers can bind them directly.
 */
package app.ads2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.AttributionBadgeView

class ActionListItemViewHolder(
    parent: ViewGroup
) {

    /**
     * Passing false uses the parent only for layout params, so the caller must attach itemView
     * itself.
     */
    val itemView: View =
        LayoutInflater.from(parent.context).inflate(R.layout.action_list_item, parent, false)
    val titleView: TextView = itemView.findViewById(R.id.action_list_item_title)
    val descriptionView: TextView = itemView.findViewById(R.id.action_list_item_description)
    val iconView: ImageView = itemView.findViewById(R.id.action_list_item_icon)
    val badgeView: AttributionBadgeView = itemView.findViewById(R.id.action_list_item_badge)
    val selectedIconView: View = itemView.findViewById(R.id.action_list_item_selected_icon)
}
