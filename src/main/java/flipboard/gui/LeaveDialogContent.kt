/*
 * Renders the body of the leave-magazine confirmation as a composable lambda. It skips when the
 * composer reports nothing changed; otherwise it shows the leave message string resource in a
 * Text, with trace events around it only while a trace is being recorded.
 */
package flipboard.gui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.material.Text
import androidx.compose.ui.res.stringResource
import app.compose.renderComposable
import flipboard.core.R

internal class LeaveDialogContent(private val title: String) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        LeaveDialogBody(composer, changed)
    }

    fun LeaveDialogBody(composer: Composer, changed: Int) {
        // Skipping needs the masked flags to equal exactly 2 and a skipping composer: 2 or 6 skip,
        // while 3 or 10 compose the text.
        if ((changed and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                491267078,
                changed,
                -1,
                "flipboard.gui.MagazineInfoDialog.displayConfirmLeaveMagazineDialog.<anonymous>.<anonymous> (MagazineInfoDialog.kt:312)"
            )
        }
        composer.renderComposable {
            val msg = stringResource(R.string.community_group_leave_dialog_message)
            Text(msg)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
