/*
 * A tile for a tall discovery carousel item that inflates its own layout and assigns the inherited
 * image, title and two subtitle view fields from it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.core.R

class TallDiscoveryCarouselItemView(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0
) : BaseTileView(context, attrs, defStyleRes) {

    init {
        inflate(context, R.layout.tall_discovery_carousel_item, this)
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
