package commentary

import androidx.compose.ui.focus.k_2
import kotlinx.coroutines.CoroutineScope

internal class NewCommentSheetEffect(
    private val focus: k_2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        focus.e()
    }
}
