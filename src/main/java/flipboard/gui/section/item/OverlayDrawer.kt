/*
 * Function object that calls k1 on the given c_2 only while CommentaryItemView.isOverlayShown
 * reports true for the shared overlayShown holder, and otherwise does nothing.
 */
package flipboard.gui.section.item

import e1.c_2
import k0.p1_2

internal class OverlayDrawer(
    private val overlayShown: p1_2<Boolean>
) : (c_2) -> Unit {
    // Draws the content only once the text has been laid out to fit.
    fun draw(drawWithContent: c_2) {
        if (CommentaryItemView.isOverlayShown(overlayShown)) {
            drawWithContent.k1()
        }
    }

    override fun invoke(p1: c_2) {
        draw(p1)
    }
}
