package app.customfeed

import androidx.compose.ui.focus.k_2

internal class FocusErrorHandler(
    private val focusRequester: k_2,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        focusRequester.e()
    }
}
