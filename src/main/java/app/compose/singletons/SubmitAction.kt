/*
 * Submit handler: a normal post goes to submitPost with the selected magazine and a
 * CompletionCallback, while the URL-only path opens magazine selection instead.
 */
package app.compose.singletons

import androidx.compose.ui.platform.SoftwareKeyboardController
import app.feed.MentionEditor

internal class SubmitAction(
    private val isUrlOnly: Boolean,
    private val presenter: ItemFlipPresenter,
    private val mentionEditor: MentionEditor,
    private val keyboardController: SoftwareKeyboardController?
) : Function0<Unit> {
    override fun invoke() {
        if (!isUrlOnly)
            presenter.composeViewModel.submitPost(presenter.magazineViewModel.selectedMagazine, mentionEditor, CompletionCallback(presenter))
        else {
            keyboardController?.hide()
            presenter.composeViewModel.showMagazinePicker()
            // The mentions are cleared only when the caption is blank; magazine selection has
            // already been shown in either case.
            if (mentionEditor.text.isBlank())
                presenter.itemViewModel.clear()
        }
    }
}
