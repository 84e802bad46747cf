/*
 * Shows a discovery module as a title above four tile views, filling the tiles from the module's
 * child items. bind in the base class stores the item and section and then calls bindTiles here.
 * Tiles are paired with child items in declared order.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import app.util2.AndroidUtils

import flipboard.core.R

import feed.cards.SuggestedTileBinder

class DiscoveryModuleGrid @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : DiscoveryModuleView(context, attrs, defStyleAttr) {

  private val rootView: View =
    LayoutInflater.from(context).inflate(R.layout.discovery_module_grid, this)

  private val titleView: TextView = rootView.findViewById(R.id.discovery_module_grid_title)
  private val tileViews: List<BaseTileView> = listOf(
    rootView.findViewById(R.id.discovery_module_grid_tile_one),
    rootView.findViewById(R.id.discovery_module_grid_tile_two),
    rootView.findViewById(R.id.discovery_module_grid_tile_three),
    rootView.findViewById(R.id.discovery_module_grid_tile_four))

  override fun bindTiles() {
    AndroidUtils.setTextOrHide(titleView, item.title)
    // With no child items, only the title is set, and the tiles keep whatever they showed before.
    item.items?.let {
      // zip stops at the shorter list. With two child items, only the first two tiles are bound. A
      // fifth item or more is ignored.
      it.zip(tileViews).forEach { (feedItem, tileView) ->
        SuggestedTileBinder(tileView, section, "discovery_module_grid")
          .bind(feedItem)
      }
    }
  }
}
