/*
 * Base for package list row holders; each subclass binds a possibly null ListItem and parent
 * Section.
 */
package feed.cards

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

abstract class PackageItemViewHolder : RecyclerView.ViewHolder {

    constructor(itemView: View) : super(itemView)

    abstract fun bind(packageItem: ListItem, section: Section)
}
