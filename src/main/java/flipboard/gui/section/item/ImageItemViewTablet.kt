/*
 * Shows one feed item's picture with its attribution beneath it on a tablet page. The two child
 * views are looked up once in onFinishInflate. Each bind call then loads the image and, when a
 * section is given, rebinds the attribution.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.AttributionTablet
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * An image item on a tablet page: the picture with its attribution (source, caption, actions)
 * below it. The layout item_image_tablet holds the two children.
 */
class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {

    private lateinit var imageView: FLMediaView
    private lateinit var attribution: AttributionTablet
    /**
     * Set only by bind with a non-null item, so calling getItem before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    override fun onFinishInflate() {
        super.onFinishInflate()
        imageView = findViewById(R.id.image)
        attribution = findViewById(R.id.attribution)
        // FIT_CENTER scales the whole picture into the view and keeps its aspect ratio, so nothing
        // is cropped.
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun isFullWidth(): Boolean = false

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item returns at once and leaves the previous image and attribution on screen.
        item ?: return
        feedItem = item
        ImageLoader.with(context).loadImage(item.availableImage).into(imageView)
        // With no section, the attribution keeps whatever it showed for the previous item.
        if (section != null) {
            attribution.bind(section, item)
        }
    }
}
