package util

import android.graphics.Color
import flipboard.core.R
import flipboard.gui.FLChameleonImageView

/**
 * Colours an item's action button (flip, overflow): white over a dark (inverted) background, the
 * primary text colour otherwise; the brand colour while pressed, or always when [highlighted].
 */
fun applyColors(button: FLChameleonImageView, inverted: Boolean, highlighted: Boolean) {
    val context = button.context
    val brandColor = context.getColor(R.color.brand_red)
    if (highlighted) {
        button.setDefaultColor(brandColor)
    } else {
        val color = if (inverted) Color.WHITE else context.getColor(R.color.text_primary)
        button.setDefaultAndPressedColor(color, brandColor)
    }
}
