/*
 * Clears the view model's refreshing flag, which the header's Leave action sets.
 */
package flipboard.gui

internal class DismissLeaveDialogAction(private val dialog: MagazineInfoDialog) : Function0<Unit> {
    override fun invoke() {
        MagazineInfoDialog.getViewModelFrom(dialog).setRefreshing(false)
    }
}
