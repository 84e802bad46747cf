/*
 * Clears the error flag with setHasError(false) first, then asks the compose view model to resend
 * the email verification.
 */
package app.compose.singletons

import flip.ItemFlipPresenter

internal class HideDialogAndRefreshAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun hideDialogAndRefresh() {
        presenter.composeViewModel.setHasError(false)
        presenter.composeViewModel.resendEmailVerification()
    }

    override fun invoke() = hideDialogAndRefresh()
}
