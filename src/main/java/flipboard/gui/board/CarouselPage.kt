/*
 * A page of the home carousel: a section feed page, or the "create board" page that always comes
 * last. The index is the page's position, updated by the adapter when the list of pages changes.
 */
package flipboard.gui.board

import ads.FeedPageActions
import flipboard.service.Section

sealed class CarouselPage(var index: Int) {

    /** The board creation page at the end of the carousel. */
    class CreatorItem(index: Int) : CarouselPage(index) {
        override fun toString() = "CreatorItem(index=$index)"
    }

    /** A page showing [section]; [holder] is its page view while the page is instantiated. */
    class SectionCarouselPage(index: Int, val section: Section) : CarouselPage(index) {
        var holder: FeedPageActions? = null

        override fun toString() = "SectionCarouselPage(index=$index, section=${section.remoteId})"
    }
}
