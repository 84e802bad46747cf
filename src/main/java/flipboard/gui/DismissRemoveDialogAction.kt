/*
 * Clears the view model's saving flag, which SelectCommentaryAction sets.
 */
package flipboard.gui

internal class DismissRemoveDialogAction(private val dialog: MagazineInfoDialog) : Function0<Unit> {
    override fun invoke() {
        MagazineInfoDialog.getViewModelFrom(dialog).setSaving(false)
    }
}
