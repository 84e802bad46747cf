/*
 * Passes the given error to onError first, then emits CancelItem to viewModel.status; the scope
 * argument is not used.
 */
package app.compose.singletons

import kotlinx.coroutines.CoroutineScope

class UploadFailureContinuation(
    private val onError: (Throwable?) -> Unit,
    private val error: Throwable?,
    private val viewModel: CreateFlipViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onError(error)
        viewModel.status.emit(FlipItem.CancelItem)
    }
}
