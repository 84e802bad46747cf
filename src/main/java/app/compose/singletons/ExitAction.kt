/*
 * Forwards each invocation to ItemFlipPresenter.handleOnBackPressed, returning Unit and keeping no
 * state.
 */
package app.compose.singletons

import flip.ItemFlipPresenter

internal class ExitAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun handleBackPress() {
        presenter.handleOnBackPressed()
    }

    override fun invoke() = handleBackPress()
}
