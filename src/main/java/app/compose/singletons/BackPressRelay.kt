/*
 * Relays each invocation to ItemFlipPresenter.handleOnBackPressed and holds no state beyond the
 * presenter reference.
 */
package app.compose.singletons

import flip.ItemFlipPresenter

internal class BackPressRelay(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun handleBackPress() {
        presenter.handleOnBackPressed()
    }

    override fun invoke() = handleBackPress()
}
