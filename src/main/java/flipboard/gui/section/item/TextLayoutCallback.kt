/*
 * Layout callback that works on two shared holders: on each result it either lowers the text size
 * by one step or sets overlayShown to true.
 */
package flipboard.gui.section.item

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class TextLayoutCallback(
    private val textSize: MutableState<CommentaryItemView.TextSize>,
    private val overlayShown: MutableState<Boolean>
) : (TextLayoutResult) -> Unit {
    // Steps the text size down while the text overflows; shows it once it fits or no smaller size is left.
    fun onTextLayout(textLayoutResult: TextLayoutResult) {
        if (textLayoutResult.hasVisualOverflow) {
            // Each call moves at most one step down; a size whose sizeDown equals itself is
            // treated as the smallest, so the else branch ends the shrinking.
            val sizeDown = CommentaryItemView.readTextSize(textSize).sizeDown
            if (CommentaryItemView.readTextSize(textSize) != sizeDown) {
                CommentaryItemView.writeTextSize(textSize, sizeDown)
            } else {
                CommentaryItemView.writeOverlayShown(overlayShown, true)
            }
        } else {
            // When the text does not overflow the current size is kept as it is.
            CommentaryItemView.writeOverlayShown(overlayShown, true)
        }
    }

    override fun invoke(textLayoutResult: TextLayoutResult) {
        onTextLayout(textLayoutResult)
    }
}
