/*
 * Composable content that shows the email-confirmation follow-up message, filled in with the
 * presenter's email provider.
 */
package app.compose.singletons

import e0.d2_2
import flip.ItemFlipPresenter
import flipboard.core.R
import k0.m_2
import k0.p_2
import u1.i_2

internal class ResendEmailDialogContent(private val presenter: ItemFlipPresenter) : Function2<m_2, Int, Unit> {
    fun showResendEmailContent(composer: m_2, flags: Int) {
        // The body is skipped only when flags and 0xb equal 2 and composer.h() is true, and
        // composer.J() is called instead; flags 3 masks to 3, so the body always renders.
        if ((flags and 0xb) != 2 || !composer.h()) {
            if (p_2.I())
                p_2.U(-2100007355, flags, -1, "com.flipboard.flip.ItemFlipPresenter.showResendEmailDialog.<anonymous>.<anonymous> (ItemFlipPresenter.kt:587)")
            // A null provider result becomes an empty string, so the format argument is never
            // null.
            d2_2.b(
                    i_2.b(R.string.confirm_email_follow_up_completion_alert_message, arrayOf<Any>((presenter.composeViewModel.getEmailProvider().invoke() as String?) ?: ""), composer, 0x40),
                    null,
                    0L, 0L,
                    null, null,
                    null, 0L,
                    null, null,
                    0L, 0,
                    false, 0,
                    0,
                    null,
                    null, composer, 0,
                    0, 0x1fffe
            )
            if (p_2.I())
                p_2.T()
        }
        else
            composer.J()
    }

    override fun invoke(p1: m_2, p2: Int) = showResendEmailContent(p1, p2)
}
