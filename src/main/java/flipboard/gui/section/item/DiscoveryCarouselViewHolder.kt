/*
 * Wraps a tile view in a RecyclerView holder whose SuggestedTileBinder is tagged
 * "discovery_module_carousel".
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView
import feed.cards.SuggestedTileBinder
import flipboard.service.Section

class DiscoveryCarouselViewHolder(tile: BaseTileView, parentSection: Section?) : RecyclerView.ViewHolder(tile) {
    val carousel = SuggestedTileBinder(tile, parentSection, "discovery_module_carousel")

}
