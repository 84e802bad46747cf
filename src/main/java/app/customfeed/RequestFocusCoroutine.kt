package app.customfeed

import androidx.compose.ui.focus.k_2
import xs.c2_2
import xs.l0_2

internal class RequestFocusCoroutine(
    private val focusRequester: k_2,
) : suspend (l0_2) -> Unit {
    override suspend fun invoke(scope: l0_2) {
        // Runs the focus handler once the surrounding job completes
        c2_2.l(scope.coroutineContext).y0(FocusErrorHandler(focusRequester))
    }
}
