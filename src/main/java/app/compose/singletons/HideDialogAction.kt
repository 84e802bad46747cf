/*
 * Clears the compose view model's error flag by calling setHasError(false) and triggers nothing
 * else.
 */
package app.compose.singletons


internal class HideDialogAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun hideDialog() {
        presenter.composeViewModel.hasError = false
    }

    override fun invoke() = hideDialog()
}
