/*
 * Layout callback that works on two shared holders: on each result it either lowers the text size
 * by one step or sets overlayShown to true.
 */
package flipboard.gui.section.item

import k0.p1_2
import x1.f0_2

internal class TextLayoutCallback(
    private val textSize: p1_2<CommentaryItemView.TextSize>,
    private val overlayShown: p1_2<Boolean>
) : (f0_2) -> Unit {
    // Steps the text size down while the text overflows; shows it once it fits or no smaller size is left.
    fun onTextLayout(textLayoutResult: f0_2) {
        if (textLayoutResult.f()) {
            // Each call moves at most one step down; a size whose sizeDown equals itself is
            // treated as the smallest, so the else branch ends the shrinking.
            val sizeDown = CommentaryItemView.readTextSize(textSize).sizeDown
            if (CommentaryItemView.readTextSize(textSize) != sizeDown) {
                CommentaryItemView.writeTextSize(textSize, sizeDown)
            } else {
                CommentaryItemView.writeOverlayShown(overlayShown, true)
            }
        } else {
            // When f() returns false the current size is kept as it is.
            CommentaryItemView.writeOverlayShown(overlayShown, true)
        }
    }

    override fun invoke(p1: f0_2) {
        onTextLayout(p1)
    }
}
