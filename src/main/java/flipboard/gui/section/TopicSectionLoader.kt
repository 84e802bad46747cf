/*
 * Applies the sources chosen in the picker as a source edit of the switcher's current section,
 * with BoardsUpdateHandler rebuilding the items from the response.
 */
package flipboard.gui.section

import app.evsafen.EvsaFenSource
import flipboard.model.TocSection

/**
 * Edits the section with the picked source
 */
internal class TopicSectionLoader(
    private val fastSectionSwitcher: FastSectionSwitcher,
    private val tocSection: TocSection
) : Function1<List<EvsaFenSource>, Unit> {

    override fun invoke(sourceList: List<EvsaFenSource>) {
        fastSectionSwitcher.resetFlipper()
        val sources = sourceList
        val sectionEditHelper = FastSectionSwitcher
        val activity = fastSectionSwitcher.activity
        // Only the first picked source is used; an empty list makes first() throw
        // NoSuchElementException after the flipper has already been reset.
        val remoteId = sources.first().remoteId
        val section = tocSection
        sectionEditHelper.editSources(
            activity,
            true,
            remoteId,
            fastSectionSwitcher.section,
            section.version,
            fastSectionSwitcher.navFrom,
            BoardsUpdateHandler(fastSectionSwitcher)
        )
    }
}
