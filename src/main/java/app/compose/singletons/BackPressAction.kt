/*
 * Wraps ItemFlipPresenter.handleOnBackPressed as a no-argument function, so invoking it forwards a
 * back press.
 */
package app.compose.singletons

import flip.ItemFlipPresenter

internal class BackPressAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun handleBackPress() {
        presenter.handleOnBackPressed()
    }

    override fun invoke() = handleBackPress()
}
