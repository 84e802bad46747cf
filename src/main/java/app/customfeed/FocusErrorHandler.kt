/*
 * Requests focus on every invocation, and the cause is ignored whether it is null or not.
 */
package app.customfeed

import androidx.compose.ui.focus.FocusRequester

internal class FocusErrorHandler(
    private val focusRequester: FocusRequester,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        focusRequester.requestFocus()
    }
}
