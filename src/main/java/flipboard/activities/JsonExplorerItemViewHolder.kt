/*
 * Inflates one row of the JSON explorer list against its parent without attaching it. It then
 * looks up and holds the row's image, title and subtitle views, so callers can fill them without
 * repeated lookups.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView

internal class JsonExplorerItemViewHolder(parent: ViewGroup) {
    val rootView: View

    val image: FLMediaView
    val title: TextView
    val subtitle: TextView

    init {
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.json_explorer_item_row, parent, false)
        image = rootView.findViewById(R.id.json_explorer_item_row_image)
        title = rootView.findViewById(R.id.json_explorer_item_row_title)
        subtitle = rootView.findViewById(R.id.json_explorer_item_row_subtitle)
    }
}
