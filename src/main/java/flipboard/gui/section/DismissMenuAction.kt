/*
 * Closes the fast section switcher's dialog when invoked, taking no arguments and returning
 * nothing.
 */
package flipboard.gui.section

/**
 * Dismiss action implementation
 */
internal class DismissMenuAction(private val fastSectionSwitcher: FastSectionSwitcher) : Function0<Unit> {
    override fun invoke() {
        fastSectionSwitcher.dialog.dismiss()
    }
}
