/*
 * Asks the dialog's view model to leave the magazine for the dialog's section.
 */
package flipboard.gui

internal class ConfirmLeaveAction(private val dialog: MagazineInfoDialog) : Function0<Unit> {
    override fun invoke() {
        MagazineInfoDialog.getViewModelFrom(dialog).leaveMagazine(MagazineInfoDialog.getSection(dialog))
    }
}
