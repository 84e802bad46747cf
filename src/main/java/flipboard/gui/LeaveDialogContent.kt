package flipboard.gui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import e0.d2_2
import flipboard.core.R
import u1.i_2

internal class LeaveDialogContent(private val title: String) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        LeaveDialogBody(composer, changed)
    }

    fun LeaveDialogBody(composer: Composer, changed: Int) {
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
        val msg = i_2.b(R.string.community_group_leave_dialog_message, arrayOf<Any>(), composer, 64)
        d2_2.b(
            msg, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer, 0, 0, 131070
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
