package flipboard.gui.section

import ads.MagazineActions

/**
 * Handles open section editor action
 */
internal class OpenSectionEditorAction(private val fastSectionSwitcher: FastSectionSwitcher) : Function0<Unit> {
    override fun invoke() {
        MagazineActions.shareSection(
            fastSectionSwitcher.activity,
            fastSectionSwitcher.section,
            null,
            "fast_section_switcher"
        )
    }
}
