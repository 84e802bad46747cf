/*
 * Models board list entries as a sealed type: a creator entry or a Section entry, each with a
 * mutable index.
 */
package flipboard.gui.board

import ads.FeedPageActions
import flipboard.service.Section

sealed class BoardItem(var index: Int) {
    class CreatorItem(index: Int) : BoardItem(index) {
        override fun toString(): String {
            return "CREATOR"
        }
    }

    class SectionItem(index: Int, val section: Section) : BoardItem(index) {
        /**
         * Null until code outside this class assigns it.
         */
        var holder: FeedPageActions? = null

        override fun toString(): String {
            return section.title + " : " + section.remoteId
        }
    }
}
