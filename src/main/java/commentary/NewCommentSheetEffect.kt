/*
 * Suspending effect body that requests focus on the given FocusRequester each time it runs; the
 * coroutine scope it receives is not used.
 */
package commentary

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class NewCommentSheetEffect(
    private val focus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        focus.requestFocus()
    }
}
