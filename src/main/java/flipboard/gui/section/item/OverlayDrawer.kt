/*
 * Function object that calls drawContent on the given ContentDrawScope only while
 * CommentaryItemView.isOverlayShown reports true for the shared overlayShown holder, and otherwise
 * does nothing.
 */
package flipboard.gui.section.item

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.runtime.MutableState

internal class OverlayDrawer(
    private val overlayShown: MutableState<Boolean>
) : (ContentDrawScope) -> Unit {
    // Draws the content only once the text has been laid out to fit.
    fun draw(drawWithContent: ContentDrawScope) {
        if (CommentaryItemView.isOverlayShown(overlayShown)) {
            drawWithContent.drawContent()
        }
    }

    override fun invoke(drawScope: ContentDrawScope) {
        draw(drawScope)
    }
}
