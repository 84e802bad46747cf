/*
 * Removes the view model's currently selected commentary, read at call time and possibly null,
 * from the dialog's section.
 */
package flipboard.gui

internal class ConfirmRemoveContributorAction(private val dialog: MagazineInfoDialog) : Function0<Unit> {
    override fun invoke() {
        MagazineInfoDialog.getViewModelFrom(dialog).removeContributor(
            MagazineInfoDialog.getSection(dialog),
            MagazineInfoDialog.getViewModelFrom(dialog).selectedCommentary.value
        )
    }
}
