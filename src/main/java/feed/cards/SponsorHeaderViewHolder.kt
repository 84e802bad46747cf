/*
 * Shows a sponsor header row with an optional circular icon and the sponsor name, read from a
 * SponsorHeaderItem. The icon's visibility follows whether that item has an icon.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class SponsorHeaderViewHolder(parent: ViewGroup) : FeedViewHolder(
        LayoutInflater.from(parent.context)
                .inflate(R.layout.package_sponsor_header, parent, false)
) {
    private val imageView = itemView.findViewById<FLMediaView>(R.id.package_sponsor_header_icon)
    private val nameView = itemView.findViewById<TextView>(R.id.package_sponsor_header_name)

    override fun bind(packageItem: ListItem, section: Section) {
        // The cast throws if any other ListItem type is bound to this holder.
        val sponsorItem = packageItem as SponsorHeaderItem
        // Clears the previous image, since the holder is reused for other sponsors.
        imageView.reset()
        sponsorItem.icon?.let {
            imageView.visibility = View.VISIBLE
            ImageLoader.newBuilder(itemView.context).circleCrop().load(it).into(imageView)
        } ?: {
            imageView.visibility = View.GONE
        }()

        nameView.text = sponsorItem.name
    }
}
