/*
 * Wraps a popup menu anchored to a view so each added item carries its own click handler. Items
 * and handlers are registered together in one map, and the menu's single click listener looks up
 * the tapped item there.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

class OverflowMenuWrapper(
    context: Context,
    anchor: View,
) {
    private val popupMenu = PopupMenu(context, anchor)
    /**
     * Keyed by the MenuItem objects that add returned, so lookups match those exact items.
     */
    private val itemHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        // A registered handler returns non-null Unit, so the click is consumed only when the
        // tapped item has a handler.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            itemHandlers[menuItem]?.invoke() != null
        }
    }

    fun addItem(
        @StringRes stringResId: Int,
        enabled: Boolean = true,
        clickHandler: () -> Unit,
    ) {
        // A disabled item is still given a handler, even though it cannot be tapped while
        // disabled.
        popupMenu.menu.add(stringResId).setEnabled(enabled).apply {
            MenuItemCompat.setContentDescription(this, this.title)
            itemHandlers[this@apply] = clickHandler
        }
    }

    fun addItemWithTitle(title: String, clickHandler: () -> Unit) {
        popupMenu.menu.add(title).apply {
            MenuItemCompat.setContentDescription(this, this.title)
            itemHandlers[this@apply] = clickHandler
        }
    }

    fun show() {
        popupMenu.show()
    }
}
