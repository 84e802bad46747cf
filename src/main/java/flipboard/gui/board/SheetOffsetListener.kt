/*
 * Moves an anchor view with a bottom sheet's translation, placing the anchor's bottom edge at the
 * current translation value.
 */
package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.SheetViewTransformer

class SheetOffsetListener(
    private val anchor: View
) : SheetViewTransformer() {
    override fun transformView(translation: Float, maxTranslation: Float, peekTranslation: Float, parent: BottomSheetLayout, view: View?) {
        // For example, a translation of 500 with a 120-pixel-tall anchor gives y 380.
        anchor.y = translation - anchor.height
    }
}
