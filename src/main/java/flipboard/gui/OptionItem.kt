/*
 * Holds one option's name and icon resource ids, together with the action to invoke for it.
 */
package flipboard.gui

internal class OptionItem(
    val optionNameResId: Int,
    val optionIconResId: Int,
    val optionAction: Function0<Unit>
)
