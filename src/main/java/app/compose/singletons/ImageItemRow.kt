/*
 * Row content that shows SelectedWebsite for the item, with onClick as the remove request.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class ImageItemRow(
    private val item: FlipItem,
    private val onClick: (() -> Unit)?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // This cast throws ClassCastException unless item is a FlipItem.ArticleItem.
        SelectedWebsite(
            website = this@ImageItemRow.item as FlipItem.ArticleItem,
            onRemoveRequested = this@ImageItemRow.onClick,
        )
    }
}
