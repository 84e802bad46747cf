/*
 * Opens the switcher's current section by its remote id through IntentLauncher, passing
 * fast_section_switcher as the navigation origin.
 */
package flipboard.gui.section

import app.ads2.IntentLauncher

/**
 * Handles open section info action
 */
internal class OpenSectionInfoAction(private val fastSectionSwitcher: FastSectionSwitcher) : Function0<Unit> {
    override fun invoke() {
        IntentLauncher.openSection(
            fastSectionSwitcher.activity,
            fastSectionSwitcher.section.remoteId,
            "fast_section_switcher"
        )
    }
}
