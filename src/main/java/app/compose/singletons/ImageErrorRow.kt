/*
 * Row content that shows an uploaded image, with its remove action bound to onClick.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class ImageErrorRow(
    private val item: FlipItem,
    private val onClick: (() -> Unit)?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Requires item to be a FlipItem.DrawableItem; any other subtype throws ClassCastException
        // during composition.
        UploadedImage(
            uploadedImage = this@ImageErrorRow.item as FlipItem.DrawableItem,
            onRemoveRequested = this@ImageErrorRow.onClick,
        )
    }
}
