/*
 * Lazy list item that places ImageItemRow inside ItemRow. The receiver inside the item lambda is
 * the RowScope that the row content is invoked with.
 */
package app.compose.singletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ImageItem(
    private val item: FlipItem,
    private val onClick: (() -> Unit)?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ItemRow(
            item = { ImageItemRow(this@ImageItem.item, onClick)(this) },
        )
    }
}
