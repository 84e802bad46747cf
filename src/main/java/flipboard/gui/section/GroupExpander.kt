package flipboard.gui.section

import flipboard.model.FeedItem

// Replaces a plain group with its child items and remembers the group itself in the list.
internal class GroupExpander(private val list: MutableList<FeedItem>) :
    (FeedItem) -> Sequence<FeedItem> {
    override fun invoke(item: FeedItem): Sequence<FeedItem> {
        if (item.isGroup && !item.isStoryBoard && !item.isDiscoMod) {
            list.add(item)
            item.items?.forEach { it.parentGroup = item }
            return item.items?.asSequence() ?: emptySequence()
        }

        return sequenceOf(item)
    }
}
