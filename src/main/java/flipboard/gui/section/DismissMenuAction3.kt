/*
 * Another no-argument action that dismisses the switcher's dialog when called.
 */
package flipboard.gui.section

internal class DismissMenuAction3(private val fastSectionSwitcher: FastSectionSwitcher) : Function0<Unit> {
    override fun invoke() {
        fastSectionSwitcher.dialog.dismiss()
    }
}
