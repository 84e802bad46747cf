/*
 * Shows a preview row for a feed item: a 48dp square image beside a title of up to two lines.
 * setItem fills in the title and image, and hides the image when the item has none. Sizes are
 * converted from dp with the screen density.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader

/**
 * A one-line preview of the item the comments are about: its image and title. A tap opens the
 * item (the comments screen sets the click listener).
 */
class SocialItemPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val imageView = ImageView(context)
    private val titleView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The same 12dp is also used as the gap between the image and the title.
        val padding = dp(12)
        setPadding(padding, padding, padding, padding)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView, LayoutParams(dp(48), dp(48)).apply { marginEnd = padding })
        titleView.maxLines = 2
        // Width 0 with weight 1 gives the title all the width the image leaves.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setItem(item: FeedItem) {
        // When the item has no title, its text is shown instead.
        titleView.text = item.title ?: item.getText()
        val image = item.availableImage
        if (image != null) {
            imageView.visibility = VISIBLE
            ImageLoader.with(context).load(image).into(imageView)
        } else {
            imageView.visibility = GONE
        }
    }

    /**
     * toInt truncates: at a density of 2.625, 12dp is 31.5 and becomes 31 pixels.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
