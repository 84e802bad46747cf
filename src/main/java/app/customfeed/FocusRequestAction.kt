/*
 * Action that asks the stored focus requester to take focus.
 */
package app.customfeed

import androidx.compose.ui.focus.FocusRequester

internal class FocusRequestAction(
    private val focusRequester: FocusRequester
) : () -> Unit {

    override fun invoke() {
        focusRequester.requestFocus()
    }
}
