/*
 * Invoking this no-argument function forwards straight to ItemFlipPresenter.handleOnBackPressed,
 * with no checks or state of its own.
 */
package app.compose.singletons

import flip.ItemFlipPresenter

internal class CloseBackPressAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun handleBackPress() {
        presenter.handleOnBackPressed()
    }

    override fun invoke() = handleBackPress()
}
