/*
 * Clears the selected commentary in the dialog's view model when invoked.
 */
package flipboard.gui

internal class ClearSelectedCommentaryAction(private val dialog: MagazineInfoDialog) : Function0<Unit> {
    override fun invoke() {
        MagazineInfoDialog.getViewModelFrom(dialog).selectedCommentary.value = null
    }
}
