/*
 * Lists feed items in a RecyclerView as carousel tiles and diffs updates with FeedItem's callback.
 * The tile type, fixed at construction, decides whether every holder wraps a square tile or a tall
 * tile.
 */
package flipboard.gui.section.item

import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter

import flipboard.model.FeedItem
import flipboard.service.Section

class FeedItemTileAdapter(
  private val adapterTileType: AdapterTileType,
  private val parentSection: Section?
) : ListAdapter<FeedItem, DiscoveryCarouselViewHolder>(FeedItem.diffUtilItemCallback) {

  override fun onBindViewHolder(holder: DiscoveryCarouselViewHolder, position: Int) {
    getItem(position).apply {
      holder.carousel.bind(this)
    }
  }

  /**
   * viewType is ignored, so all holders in one adapter share the same tile class.
   */
  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): DiscoveryCarouselViewHolder {

    val tileView: BaseTileView =
      when (adapterTileType) {
        AdapterTileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
        AdapterTileType.TALL -> TallDiscoveryCarouselItemView(parent.context)
      }

    // Every holder gets the same parentSection given to the adapter.
    return DiscoveryCarouselViewHolder(tileView, parentSection)
  }
}
