package flipboard.gui.board

import com.flipboard.bottomsheet.BottomSheetLayout
import app.util2.AndroidUtils

class BottomSheetDismissListener(
    private val callback: (Boolean) -> Unit,
    private val presenter: BoardCustomizePresenter,
    private val layout: BottomSheetLayout
) : ma.b_2 {
    override fun a(bottomSheetLayout: BottomSheetLayout) {
        callback(presenter.isBoardCreated)
        AndroidUtils.hideKeyboardForView(layout)
        presenter.disposable?.dispose()
        if (!presenter.isChangesSaved) {
            presenter.logPersonalize()
        }
        bottomSheetLayout.D(this)
    }
}
