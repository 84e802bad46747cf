/*
 * Function adapter that passes each FeedItem to SectionPager.insertUngroupedItem; invoke and
 * createPageAfterCurrentGroup do the same thing.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

internal class CreatePageAfterGroupRef(private val pager: SectionPager) : (FeedItem) -> Unit {
    override fun invoke(item: FeedItem) {
        createPageAfterCurrentGroup(item);
    }

    fun createPageAfterCurrentGroup(item: FeedItem) {
        pager.insertUngroupedItem(item);
    }
}
