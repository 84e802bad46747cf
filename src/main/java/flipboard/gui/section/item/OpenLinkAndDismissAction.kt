/*
 * Menu action that first writes false to dropDownExpanded and then copies url to the clipboard via
 * copyToClipboard.
 */
package flipboard.gui.section.item

import android.content.Context
import extensions.copyToClipboard
import k0.p1_2

internal class OpenLinkAndDismissAction(
    private val context: Context,
    private val url: String,
    private val dropDownExpanded: p1_2<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        copyToClipboard(context, url)
    }
}
