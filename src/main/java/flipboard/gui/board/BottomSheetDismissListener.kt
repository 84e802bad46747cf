/*
 * Cleans up when the bottom sheet closes: it reports whether a board was created, hides the
 * keyboard and disposes the presenter's pending subscription, logs a personalize event if changes
 * weren't saved, then unregisters itself.
 */
package flipboard.gui.board

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import app.util2.AndroidUtils

class BottomSheetDismissListener(
    private val callback: (Boolean) -> Unit,
    private val presenter: BoardCustomizePresenter,
    private val layout: BottomSheetLayout
) : OnSheetDismissedListener {
    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        callback(presenter.isBoardCreated)
        AndroidUtils.hideKeyboardForView(layout)
        presenter.disposable?.dispose()
        if (!presenter.isChangesSaved) {
            presenter.logPersonalize()
        }
        // Removing itself keeps a later dismissal of the same layout from rerunning this cleanup.
        bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
}
