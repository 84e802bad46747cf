package flipboard.gui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import e0.d2_2
import flipboard.core.R
import u1.i_2

internal class RemoveContributorDialogContent(private val dialog: MagazineInfoDialog) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        RemoveContributorDialogBody(composer, changed)
    }

    fun RemoveContributorDialogBody(composer: Composer, changed: Int) {
        if ((changed and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -330740125,
                changed,
                -1,
                "flipboard.gui.MagazineInfoDialog.displayConfirmRemoveContributorDialog.<anonymous>.<anonymous> (MagazineInfoDialog.kt:290)"
            )
        }
        val name = MagazineInfoDialog.getViewModelFrom(dialog).selectedCommentary.value?.getAuthorDisplayName() ?: ""
        val msg = i_2.b(R.string.magazine_info_remove_contributor_confirmation_message, arrayOf<Any>(name), composer, 64)
        d2_2.b(
            msg, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer, 0, 0, 131070
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
