/*
 * Composable content that shows the email-confirmation follow-up message, filled in with the
 * presenter's email provider.
 */
package app.compose.singletons

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class ResendEmailDialogContent(private val presenter: ItemFlipPresenter) : @Composable () -> Unit {
    @Composable
    fun showResendEmailContent() {
        // A null provider result becomes an empty string, so the format argument is never
        // null.
        Text(
            stringResource(R.string.confirm_email_follow_up_completion_alert_message, presenter.composeViewModel.emailProvider() ?: ""),
        )
    }

    @Composable
    override fun invoke() = showResendEmailContent()
}
