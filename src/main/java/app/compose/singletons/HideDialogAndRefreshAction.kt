/*
 * Clears the error flag with setHasError(false) first, then asks the compose view model to resend
 * the email verification.
 */
package app.compose.singletons


internal class HideDialogAndRefreshAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun hideDialogAndRefresh() {
        presenter.composeViewModel.hasError = false
        presenter.composeViewModel.resendVerificationEmail()
    }

    override fun invoke() = hideDialogAndRefresh()
}
