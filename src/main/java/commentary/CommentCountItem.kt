package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommentCountItem(
    private val count: Int,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(p1: LazyItemScope) = renderItem(p1)

    @Composable
    private fun renderItem(item: LazyItemScope) {
        CommentCount(count)
    }
}
