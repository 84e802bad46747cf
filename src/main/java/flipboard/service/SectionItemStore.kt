package flipboard.service

import flipboard.model.FeedItem
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers, per section, the items a section has held, so an item can still be found by id after
 * the section's item list was replaced. Items are held weakly: the store keeps none alive.
 */
internal object SectionItemStore {
    private val itemsBySection = ConcurrentHashMap<String, MutableMap<String, WeakReference<FeedItem>>>()

    fun register(section: Section, item: FeedItem) {
        val itemId = item.id ?: return
        itemsBySection.getOrPut(section.queryRemoteId()) { ConcurrentHashMap() }[itemId] = WeakReference(item)
    }

    fun find(sectionRemoteId: String, itemId: String): FeedItem? {
        val items = itemsBySection[sectionRemoteId] ?: return null
        val item = items[itemId]?.get()
        if (item == null) items.remove(itemId)
        return item
    }
}
