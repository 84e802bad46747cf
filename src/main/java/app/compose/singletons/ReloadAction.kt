/*
 * Reloads the item view model only while the mention editor reports that no mention is being
 * typed; otherwise it does nothing.
 */
package app.compose.singletons

import app.feed.MentionEditor

internal class ReloadAction(
    private val mentionEditor: MentionEditor,
    private val presenter: ItemFlipPresenter
) : Function0<Unit> {
    override fun invoke() {
        if (!mentionEditor.isTypingMention())
            presenter.itemViewModel.onTextFieldValueChanged(presenter.itemViewModel.textFieldValue.value)
    }
}
