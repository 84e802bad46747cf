/*
 * Row data for an item card with view type 1: text, optional image sources, a placeholder, an open
 * callback and an optional extra action.
 */
package flipboard.gui.section

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.flipboard.data.models.ValidImage
import flipboard.model.Image

/**
 * actionIconResId and actionIconTintColorResId default to 0 and doAction to null when no extra
 * action is given.
 */
class ItemCard(
    val title: String?,
    val description: String?,
    val service: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    @DrawableRes val placeholderResId: Int,
    val clipRound: Boolean,
    val openItem: () -> Unit,
    @DrawableRes val actionIconResId: Int = 0,
    @ColorRes val actionIconTintColorResId: Int = 0,
    val doAction: (() -> Unit)? = null
) : ViewTypedItem(1)
