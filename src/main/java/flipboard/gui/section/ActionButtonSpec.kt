/*
 * Holds the fixed setup of one action button: the ActionType it triggers, string and drawable
 * resource ids, and flags for selection, tinting, count display and long press.
 */
package flipboard.gui.section

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * selectedIconResId defaults to iconResId, so a spec built without its own selected icon reuses
 * the normal one.
 */
class ActionButtonSpec(
        val type: ActionType,
        @StringRes val contentDescriptionResId: Int,
        @DrawableRes val iconResId: Int,
        val isSelectable: Boolean = false,
        @DrawableRes val selectedIconResId: Int = iconResId,
        val tintSelectedIcon: Boolean = true,
        val countDisplay: CountVisibility = CountVisibility.INVISIBLE_IF_ZERO,
        val isLongPressable: Boolean = false
) {
    enum class CountVisibility {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
