/*
 * Lazy-list item content that always renders CommentCount with the count fixed at construction;
 * the item scope it receives is passed along but never read.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommentCountItem(
    private val count: Int,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) = renderItem(scope)

    @Composable
    private fun renderItem(scope: LazyItemScope) {
        CommentCount(count)
    }
}
