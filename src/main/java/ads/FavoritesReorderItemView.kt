/*
 * Lays out one row of the favorites reorder list by hand. An image sits at the start edge, and
 * beside it is a block holding a title row and a personalize button. The reorder handle and remove
 * button sit at the end edge. onMeasure sizes the fixed-width children first so the title text
 * gets the width left over. onLayout then places each child from one of the two edges, mirrored
 * for right-to-left.
 */
package ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.MarginLayout
import flipboard.gui.ViewBindings
import kotlin.math.max
import app.util2.AndroidUtils

class FavoritesReorderItemView(context: Context) : MarginLayout(context) {
    val itemImageView: ImageView by ViewBindings.findViewView(this, R.id.favorites_reorder_item_image)
    val titleTextView: TextView by ViewBindings.findViewView(this, R.id.favorites_reorder_item_title_text)
    val titleIconView: View by ViewBindings.findViewView(this, R.id.favorites_reorder_item_title_icon)
    val personalizeButton: View by ViewBindings.findViewView(this, R.id.favorites_reorder_item_personalize)
    val removeButton: ImageView by ViewBindings.findViewView(this, R.id.favorites_remove_icon)
    val reorderHandleView: View by ViewBindings.findViewView(this, R.id.favorites_reorder_icon)

    init {
        View.inflate(context, R.layout.favorites_reorder_item_view, this)
        setBackgroundColor(AndroidUtils.resolveThemeColor(context, R.attr.backgroundReducedContrast))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // l is the running start edge: the full width in right-to-left, 0 otherwise. Each
        // layoutStart result is added to it so the next view begins after the previous one.
        var l = if (isRtl) right - left else 0

        l += MarginLayout.layoutStart(itemImageView, l, 0, height, Gravity.CENTER_VERTICAL, isRtl)

        val topBarHeight = max(
                MarginLayout.outerHeight(titleTextView),
                MarginLayout.outerHeight(titleIconView))
        // Centers the title row and personalize button together vertically. Example: height 100,
        // topBarHeight 30 and a 20-pixel button give innerPadding 25 and t 75, so the button's
        // bottom is at 75 and the title row's bottom at 55, above it.
        val innerPadding = (height - topBarHeight -
                MarginLayout.outerHeight(personalizeButton)) / 2
        var t = height - innerPadding
        // The personalize button sits above the title row, so it shares the same start position
        MarginLayout.layoutStart(personalizeButton, l, 0, t, Gravity.BOTTOM, isRtl)
        t -= MarginLayout.outerHeight(personalizeButton)
        // The offset centers a shorter title or icon within topBarHeight; with topBarHeight 30 and
        // a 24-pixel title, its bottom lands 3 pixels above t.
        l += MarginLayout.layoutStart(titleTextView, l, 0, t - (topBarHeight - MarginLayout.outerHeight(titleTextView)) / 2,
                Gravity.BOTTOM, isRtl)
        l += MarginLayout.layoutStart(titleIconView, l, 0, t - (topBarHeight - MarginLayout.outerHeight(titleIconView)) / 2,
                Gravity.BOTTOM, isRtl)

        // r is the running end edge, so the handle is placed outermost and the remove button just
        // inside it.
        var r = if (isRtl) 0 else right - left
        r += MarginLayout.layoutEnd(reorderHandleView, r, 0, height, Gravity.CENTER_VERTICAL, isRtl)
        r += MarginLayout.layoutEnd(removeButton, r, 0, height, Gravity.CENTER_VERTICAL, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        measureView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        var width = MarginLayout.outerWidth(itemImageView)
        measureView(removeButton, widthMeasureSpec, heightMeasureSpec)
        width += MarginLayout.outerWidth(removeButton)
        measureView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        width += MarginLayout.outerWidth(reorderHandleView)
        // The summed widths of the image, remove button and handle count as used width here. The
        // icon's width is added afterwards, so the title text, measured last, gets only what
        // remains.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, width,
                heightMeasureSpec, 0)
        measureView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        width += MarginLayout.outerWidth(titleIconView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, width,
                heightMeasureSpec, 0)
    }
}
