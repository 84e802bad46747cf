/*
 * Inflates the TV feed header layout and, on bind, shows the HeaderItem's title or hides the view
 * via setTextOrHide. bind casts unconditionally, so it expects a HeaderItem.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.util2.AndroidUtils
import flipboard.core.R

class HeaderViewHolder(parent: ViewGroup) :
    BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_feed_header, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_player_feed_header_title)

    override fun bind(item: TvListItem) {
        AndroidUtils.setTextOrHide(titleView, (item as HeaderItem).title)
    }
}
