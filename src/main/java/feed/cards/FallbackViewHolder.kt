/*
 * Placeholder holder whose bind leaves the given view unchanged for any item.
 */
package feed.cards

import android.view.View
import flipboard.service.Section

class FallbackViewHolder(view: View) : PackageItemViewHolder(view) {
    override fun bind(packageItem: ListItem, section: Section) {
    }
}
