package flipboard.gui.section

import flipboard.model.FeedItem

internal class CreatePageAfterGroupRef(private val pager: SectionPager) : (FeedItem) -> Unit {
    override fun invoke(item: FeedItem) {
        createPageAfterCurrentGroup2(item);
    }

    fun createPageAfterCurrentGroup2(item: FeedItem) {
        pager.insertUngroupedItem(item);
    }
}
