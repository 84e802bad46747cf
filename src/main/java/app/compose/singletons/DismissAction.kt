/*
 * A dismiss-then-back action: hide() runs on keyboardController only when it is non-null, and the presenter's
 * back handling runs in every case.
 */
package app.compose.singletons

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class DismissAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val presenter: ItemFlipPresenter
) : Function0<Unit> {
    fun performDismissAndBack() {
        keyboardController?.hide()
        presenter.handleBack()
    }

    override fun invoke() = performDismissAndBack()
}
