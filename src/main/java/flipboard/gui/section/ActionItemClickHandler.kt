/*
 * Turns any action row click into callback(false, true), whatever row was clicked.
 */
package flipboard.gui.section

import app.ads2.ActionListItemViewHolder

class ActionItemClickHandler(private val callback: (isFirst: Boolean, isSecond: Boolean) -> Unit) : (ActionListItemViewHolder) -> Unit {
    override fun invoke(holder: ActionListItemViewHolder) {
        callback(false, true)
    }
}
