/*
 * Menu action that first writes false to dropDownExpanded and then copies url to the clipboard via
 * copyToClipboard.
 */
package flipboard.gui.section.item

import android.content.Context
import app.util2.copyToClipboard
import androidx.compose.runtime.MutableState

internal class OpenLinkAndDismissAction(
    private val context: Context,
    private val url: String,
    private val dropDownExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        copyToClipboard(context, url)
    }
}
