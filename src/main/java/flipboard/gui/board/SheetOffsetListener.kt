package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout

class SheetOffsetListener(
    private val anchor: View
) : ma.a_2() {
    override fun b(translation: Float, maxTranslation: Float, peekTranslation: Float, parent: BottomSheetLayout, view: View?) {
        anchor.y = translation - anchor.height
    }
}
