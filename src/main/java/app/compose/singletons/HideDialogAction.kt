/*
 * Clears the compose view model's error flag by calling setHasError(false) and triggers nothing
 * else.
 */
package app.compose.singletons

import flip.ItemFlipPresenter

internal class HideDialogAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun hideDialog() {
        presenter.composeViewModel.setHasError(false)
    }

    override fun invoke() = hideDialog()
}
