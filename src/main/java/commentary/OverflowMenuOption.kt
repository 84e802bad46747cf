/*
 * Pairs an overflow menu option type with the callback to run when that option is chosen, and the
 * callback may receive a null commentary.
 */
package commentary

import com.flipboard.data.models.Commentary

data class OverflowMenuOption(
    val optionType: OverflowOptionType,
    val onAction: (Commentary?) -> Unit
)
