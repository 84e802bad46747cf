/*
 * Always reports a RuntimeException with the message "No Image" to onError, then emits CancelItem
 * to viewModel.status.
 */
package app.compose.singletons

import kotlinx.coroutines.CoroutineScope

class UploadMissingImageContinuation(
    private val onError: (Throwable?) -> Unit,
    private val viewModel: CreateFlipViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onError(RuntimeException("No Image"))
        viewModel.status.emit(FlipItem.CancelItem)
    }
}
