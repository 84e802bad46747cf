/*
 * A square tile whose layout is fixed at construction by a styled attribute. The attribute says
 * whether height or width constrains the tile. The base tile's image and text view references are
 * then filled from that layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

import flipboard.core.R

class StandardSquareTile @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleRes: Int = 0
) : BaseTileView(context, attrs, defStyleRes) {

  private lateinit var dimensionConstrained: ItemSizeMode

  init {
    dimensionConstrained =
      context.obtainStyledAttributes(
        attrs,
        R.styleable.StandardSquareTile,
        0,
        0).run {
        // -1 marks the attribute as absent.
        val index = getInt(R.styleable.StandardSquareTile_dimensionConstrainted, -1)
        // An absent or out-of-range index falls back to HEIGHT. Otherwise the index picks the enum
        // entry in declared order.
        val mode = ItemSizeMode.entries.getOrNull(index) ?: ItemSizeMode.HEIGHT
        // TypedArray is recycled once the value is read and before the mode is used.
        recycle()
        mode
      }


    val layoutResource = when (dimensionConstrained) {
      ItemSizeMode.HEIGHT -> R.layout.standard_square_aspect_tile_height_constrained
      ItemSizeMode.WIDTH -> R.layout.standard_square_aspect_tile_width_constrained
    }

    // View.inflate attaches the layout to this tile and returns it, so the lookups search this
    // tile's children.
    inflate(context, layoutResource, this).run {
      imageView = findViewById(R.id.tile_image_view)
      titleView = findViewById(R.id.tile_title_view)
      primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
      secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
  }
}
