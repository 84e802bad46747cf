/*
 * Intent extension helpers that carry a section, a feed item and a navigation source as string
 * extras. The put functions store only the section's remoteId or the item's id. The get functions
 * look those IDs up again through the current user and FeedItemCache. Any failed lookup is
 * reported to CrashlyticsLogger, and the caller gets null.
 */
package app.support

import android.content.Intent
import app.ads2.CrashlyticsLogger
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardApp
import flipboard.service.Section

object IntentExtras {
    private const val EXTRA_SECTION_ID = "extra_section_id"
    private const val EXTRA_ITEM_ID = "extra_item_id"
    private const val EXTRA_NAV_FROM = "extra_nav_from"

    fun Intent.putSectionExtra(section: Section?) {
        // A null section stores a null ID, which getSectionExtra then fails to resolve.
        putExtra(EXTRA_SECTION_ID, section?.remoteId)
    }

    fun Intent.getSectionExtra(): Section? {
        val sectionId = getStringExtra(EXTRA_SECTION_ID)
        // A missing extra yields a null ID, which is passed to getSectionById as it is.
        val section = FlipboardApp.getInstance().currentUser.getSectionById(sectionId)
        if (section == null) {
            CrashlyticsLogger.logException(
                IllegalStateException("can't find section"),
                "section ID: $sectionId, extras: $extras"
            )
            return null
        }
        return section
    }

    fun Intent.getItemExtra(): FeedItem? {
        val section = getSectionExtra()
        val itemId = getStringExtra(EXTRA_ITEM_ID)
        // Searches the section first and falls back to FeedItemCache by ID. A missing item is
        // logged but still returned as null.
        var item = if (section != null) section.findItemInAll(itemId) else null
        if (item == null) {
            item = if (itemId != null) FeedItemCache.getItem(null, itemId) else null
        }
        if (item == null) {
            CrashlyticsLogger.logException(
                IllegalStateException("can't find item"),
                "section [ID: ${section?.remoteId}, type: ${section?.type}, item count: ${section?.items?.size}], " +
                        "item ID: $itemId, item cache count: ${FeedItemCache.size}, extras: ${extras}"
            )
        }
        return item
    }

    fun Intent.putItemExtra(item: FeedItem?) {
        putExtra(EXTRA_ITEM_ID, item?.id)
    }

    fun Intent.getNavFromExtra(): String? {
        return getStringExtra(EXTRA_NAV_FROM)
    }

    fun Intent.putNavFromExtra(navFrom: String?) {
        putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
