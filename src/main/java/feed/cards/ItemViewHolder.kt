/*
 * Holds a blank placeholder View sized to an ad's view, margins included. It reports its own list
 * position (where the ad floats) as its count.
 */
package feed.cards

import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginLayout
import flipboard.gui.PositionViewHolder
import flipboard.service.Section

class ItemViewHolder(parent: ViewGroup) : PackageItemViewHolder(View(parent.context)), PositionViewHolder {

    lateinit var item: AdShadowItem

    /**
     * The cast fails unless the list item is an AdShadowItem.
     */
    override fun bind(packageItem: ListItem, section: Section) {
        item = packageItem as AdShadowItem
        val view = item.adHolder.adView
        itemView.layoutParams = ViewGroup.LayoutParams(
            MarginLayout.HELPER.outerWidth(view),
            MarginLayout.HELPER.outerHeight(view)
        )
    }

    override fun getCount() = bindingAdapterPosition
}
