/*
 * Turns a section picked in the search view into a source edit of the switcher's current section,
 * after resetting the flipper.
 */
package flipboard.gui.section

import flipboard.model.TocSection
import flipboard.service.Section

/**
 * Handles section selection -> edit
 */
internal class SectionSelectionHandler(
    private val fastSectionSwitcher: FastSectionSwitcher,
    private val tocSection: TocSection
) : Function1<Section, Unit> {

    override fun invoke(selectedSection: Section) {
        fastSectionSwitcher.resetFlipper()
        val section = selectedSection
        val sectionEditHelper = FastSectionSwitcher
        val activity = fastSectionSwitcher.activity
        val remoteId = section.remoteId
        val tocVersion = tocSection
        // Calls the companion editSources with the picked section's remote id, the TOC section's
        // version and the switcher's navFrom; the resulting boards go to SectionBoardsHandler for
        // a rebuild.
        sectionEditHelper.editSources(
            activity,
            true,
            remoteId,
            fastSectionSwitcher.section,
            tocVersion.version,
            fastSectionSwitcher.navFrom,
            SectionBoardsHandler(fastSectionSwitcher)
        )
    }
}
