package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView
import cards.DiscoveryCarousel
import flipboard.service.Section

class DiscoveryCarouselViewHolder(tile: BaseTileView, parentSection: Section?) : RecyclerView.ViewHolder(tile) {
    val carousel = DiscoveryCarousel(tile, parentSection, "discovery_module_carousel")

}
