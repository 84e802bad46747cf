/*
 * Keeps three JSON disk caches for sections (feed items, meta and sidebar groups), each in its own
 * folder under the app's cache directory and keyed by the section's remoteId. Save methods write a
 * section's current in-memory state, and read methods turn a null section, a null id or a missing
 * entry into an empty list. The observe methods wrap the same reads in an Observable subscribed on
 * the IO thread, and only the sidebar one switches its result to the main thread. Clearing one
 * section removes its entry from all three caches, while clearAll empties each cache whole.
 */
package flipboard.io

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import json.JsonSerializer
import java.io.File
import io.reactivex.rxjava3.core.Observable
import app.util.AgentInfoHolder
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import wn.DiskCache
import com.google.gson.reflect.TypeToken as TypeReference

object SectionCache {
    /**
     * Each cache and its folder are created on first access through Kotlin's default synchronized
     * lazy, so FlipboardManager.instance must be ready by then.
     */
    private val itemCache: DiskCache by lazy(ItemCacheFactory())
    private val metaCache: DiskCache by lazy(MetaCacheFactory())
    private val sidebarCache: DiskCache by lazy(SidebarCacheFactory())

    /**
     * Any exception from logging is swallowed, so a cache operation never fails because of its log
     * call.
     */
    private fun logCacheOp(operation: String) {
        try {
            AgentInfoHolder.log(operation)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun clearAll() {
        itemCache.clear()
        sidebarCache.clear()
        metaCache.clear()
    }

    @JvmStatic
    fun clearSection(section: Section?) {
        logCacheOp("ItemCache:clear")
        if (section != null) {
            itemCache.remove(section.remoteId)
            sidebarCache.remove(section.remoteId)
            metaCache.remove(section.remoteId)
        }
    }

    /** Drops a section's cached items, meta and sidebar when the section goes away. */
    @JvmStatic
    fun removeSection(section: Section?) = clearSection(section)

    @JvmStatic
    fun readItems(section: Section?): List<FeedItem> {
        return if (section == null) ArrayList() else readItemsFromDisk(section.remoteId)
    }

    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // Unlike observeSidebar, no main-thread switch is applied, so the caller decides where
        // results are observed.
        return fromSectionToItems(Observable.just(section).subscribeOnIoThread())
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        return fromSectionRemoteIdToSidebarGroups(Observable.just(section.remoteId)).subscribeOnIoThread().observeOnMainThread()
    }

    @JvmStatic
    fun readItemsFromDisk(sectionId: String?): List<FeedItem> {
        logCacheOp("ItemCache:readItemsFromDisk")
        return if (sectionId != null) {
            // The anonymous TypeToken subclass carries the full generic type ArrayList<FeedItem>
            // into the get call.
            itemCache.get(sectionId, object : TypeReference<ArrayList<FeedItem>>() {

            }) ?: emptyList()
        } else emptyList()
    }

    @JvmStatic
    fun saveItems(section: Section?, fromRefresh: Boolean) {
        logCacheOp("ItemCache:saveItemsToDisk")
        section?.let {
            var items = it.items
            // An empty item list writes nothing, so whatever list was cached before stays on disk.
            if (items.isNotEmpty()) {
                val maxSavedItemCount = ConfigSettingStore.getConfig().maxSavedItemCount
                // Only saves triggered by a refresh are trimmed; other saves store every item.
                if (fromRefresh) {
                    items = limitItems(items, maxSavedItemCount)
                }
                itemCache.put(it.remoteId, items)
            }
        }
    }

    // A group counts as many items as it holds (or as one when it has none).
    private fun limitItems(items: List<FeedItem>, maxSavedItemCount: Int): List<FeedItem> {
        val result = ArrayList<FeedItem>()
        var count = 0
        for (item in items) {
            // Example with a limit of 5 and items [single, group of 3, single, group of 4]: the
            // running count goes 1, 4, 5, 9, so the first three are kept. A group whose items are
            // null counts as 1.
            count = if (item.isGroup) count + (item.items?.size ?: 1) else count + 1
            // Stopping at the first overflow keeps the result a prefix of the list, even if later
            // smaller items would still fit; a limit of 0 or less yields an empty list.
            if (count > maxSavedItemCount) break
            result.add(item)
        }
        return result
    }

    fun getMeta(section: Section): Section.Meta? {
        // The result is nullable, so callers must handle a section with no stored meta.
        return metaCache.get(section.remoteId, Section.Meta::class.java)
    }

    @JvmStatic
    fun saveMeta(section: Section?) {
        logCacheOp("ItemCache:saveMetaToDisk")
        if (section != null) {
            metaCache.put(section.remoteId, section.meta)
        }
    }

    @JvmStatic
    fun saveSidebar(section: Section?) {
        logCacheOp("ItemCache:saveSidebarToDisk")
        if (section != null) {
            sidebarCache.put(section.remoteId, section.sidebarGroups)
        }
    }

    private fun fromSectionToItems(section: Observable<Section>): Observable<List<FeedItem>> {
        return section.map { section ->
            readItems(section)
        }
    }

    private fun fromSectionRemoteIdToSidebarGroups(remoteId: Observable<String>): Observable<List<SidebarGroup>> {
        return remoteId.map { sectionRemoteId ->
            val groups = sidebarCache.get(sectionRemoteId, SidebarGroupListType())
            groups ?: emptyList()
        }
    }

    private class ItemCacheFactory : Function0<DiskCache> {
        override fun invoke(): DiskCache {
            val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "item-cache")
            cacheDir.mkdir()
            return DiskCache(cacheDir, JsonSerializer())
        }
    }

    private class MetaCacheFactory : Function0<DiskCache> {
        override fun invoke(): DiskCache {
            val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "meta-cache")
            cacheDir.mkdir()
            return DiskCache(cacheDir, JsonSerializer())
        }
    }

    private class SidebarCacheFactory : Function0<DiskCache> {
        override fun invoke(): DiskCache {
            val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "sidebar-cache")
            cacheDir.mkdir()
            return DiskCache(cacheDir, JsonSerializer())
        }
    }

    /**
     * Named TypeToken subclass so the sidebar read gets the generic type ArrayList<SidebarGroup>.
     */
    private class SidebarGroupListType : TypeReference<ArrayList<SidebarGroup>>()
}
