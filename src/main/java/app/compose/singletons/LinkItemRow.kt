/*
 * Row content that shows ExistingStatus for a captioned item, with onClick as its remove action.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class LinkItemRow(
    private val item: FlipItem,
    private val onClick: (() -> Unit)?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Throws ClassCastException unless item is a FlipItem.CaptionedItem.
        ExistingStatus(
            captionedItem = this@LinkItemRow.item as FlipItem.CaptionedItem,
            onRemoveRequested = this@LinkItemRow.onClick,
        )
    }
}
