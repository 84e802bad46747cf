/*
 * End-of-list row with a fixed layout; bind does nothing because the row shows no item data.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R

class NoMoreVideosViewHolder(parent: ViewGroup) : BaseViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.tv_player_no_more_videos, parent, false)
) {
    override fun bind(item: TvListItem) {
    }
}
