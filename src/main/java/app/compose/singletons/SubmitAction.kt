/*
 * Submit handler: a normal post goes to submitPost with the selected magazine and a
 * CompletionCallback, while the URL-only path opens magazine selection instead.
 */
package app.compose.singletons

import androidx.compose.ui.platform.u4_2
import flip.ItemFlipPresenter
import app.feed.MentionEditor

internal class SubmitAction(
    private val isUrlOnly: Boolean,
    private val presenter: ItemFlipPresenter,
    private val mentionEditor: MentionEditor,
    private val dialogRef: u4_2?
) : Function0<Unit> {
    override fun invoke() {
        val urlOnly = isUrlOnly
        if (!urlOnly)
            presenter.composeViewModel.submitPost(presenter.magazineViewModel.getSelectedMagazine(), mentionEditor, CompletionCallback(presenter))
        else {
            val ref = dialogRef
            ref?.b()
            presenter.composeViewModel.showSelectMagazines()
            // onUrlOnlySubmit runs only when vs.m_2.A returns true for the editor text; magazine
            // selection has already been shown in either case.
            if (vs.m_2.A(mentionEditor.getText()))
                presenter.itemViewModel.onUrlOnlySubmit()
        }
    }
}
