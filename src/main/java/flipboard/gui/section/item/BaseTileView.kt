/*
 * Abstract ConstraintLayout base for tile views. It holds lateinit image, title and two subtitle
 * views that subclasses must assign before any read, or the read throws, plus optional section and
 * item slots. Its init sizes the tile wrap-content wide and match-parent tall, on a rounded-corner
 * background.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import androidx.core.content.ContextCompat

abstract class BaseTileView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleRes) {

    lateinit var imageView: FLMediaView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView
    var suggestedSection: Section? = null
    var tileItem: FeedItem? = null

    init {
        layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        background = ContextCompat.getDrawable(context, R.drawable.round_corner_tile_background)
        // Clipping to the outline, which comes from the background drawable, makes children such
        // as the image follow the rounded corners instead of drawing square over them.
        clipToOutline = true
    }
}
