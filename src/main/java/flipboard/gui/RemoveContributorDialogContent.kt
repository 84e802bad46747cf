/*
 * Renders the body of the remove-contributor confirmation as a composable lambda, formatting the
 * selected commentary's author name into the confirmation string resource and showing it in a
 * Text. It skips under the same changed-flag rule as the leave dialog.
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

internal class RemoveContributorDialogContent(private val dialog: MagazineInfoDialog) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        RemoveContributorDialogBody(composer, changed)
    }

    fun RemoveContributorDialogBody(composer: Composer, changed: Int) {
        // Example: changed 2 with a skipping composer skips; changed 3 or 10 renders.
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
        // The name comes from the selection SelectCommentaryAction stores; no selection or no
        // display name formats an empty name into the message.
        val name = MagazineInfoDialog.getViewModelFrom(dialog).selectedCommentary.value?.authorDisplayName ?: ""
        composer.renderComposable {
            val msg = stringResource(R.string.magazine_info_remove_contributor_confirmation_message, name)
            Text(msg)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
