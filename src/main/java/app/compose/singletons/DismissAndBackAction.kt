/*
 * A no-argument action that calls hide() on keyboardController when it is non-null, then always forwards a
 * back press to ItemFlipPresenter.
 */
package app.compose.singletons

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class DismissAndBackAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val presenter: ItemFlipPresenter
) : Function0<Unit> {
    fun performDismissAndBack() {
        keyboardController?.hide()
        presenter.handleBack()
    }

    override fun invoke() = performDismissAndBack()
}
