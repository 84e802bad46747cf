/*
 * When the sources picker reports back, builds a SearchView2 whose selection handler edits sources
 * using the TOC section's version, then pushes the search view's root view onto the switcher.
 */
package flipboard.gui.section

import app.evsafen.EvsaFenSourcesPicker
import app.search.ui.SearchView2
import flipboard.model.TocSection

/**
 * Handles TOC section -> shows SearchView2
 */
internal class TocSectionHandler(
    private val fastSectionSwitcher: FastSectionSwitcher,
    private val tocSection: TocSection
) : Function1<EvsaFenSourcesPicker, Unit> {

    override fun invoke(picker: EvsaFenSourcesPicker) {
        val searchView = SearchView2(
            fastSectionSwitcher.activity,
            null,
            true,
            SectionSelectionHandler(fastSectionSwitcher, tocSection)
        )
        fastSectionSwitcher.pushView(searchView.rootView, true)
    }
}
