package app.customfeed

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

internal class RequestFocusCoroutine(
    private val focusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs the focus handler once the surrounding job completes
        scope.coroutineContext.job.invokeOnCompletion(FocusErrorHandler(focusRequester))
    }
}
