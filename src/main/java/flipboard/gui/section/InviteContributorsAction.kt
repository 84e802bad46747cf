package flipboard.gui.section

import ads.MagazineActions

/**
 * Handles the add contributors action: invites contributors to the section
 */
internal class InviteContributorsAction(private val fastSectionSwitcher: FastSectionSwitcher) : Function0<Unit> {
    override fun invoke() {
        MagazineActions.shareSection(
            fastSectionSwitcher.activity,
            fastSectionSwitcher.section,
            null,
            "fast_section_switcher"
        )
    }
}
