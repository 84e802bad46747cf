/*
 * Decides whether a feed item's image may be saved by combining the item and image flags with a
 * configured list of blocked source domains.
 */
package app.ads2

import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

val FeedItem.canSave: Boolean
    get() {
        val image = availableImage
        var canSave = canSaveImage && image != null && image.canSaveImage
        val uri = sourceURL
        // A missing source URL denies saving before the image flags are considered.
        if (uri == null) {
            return false
        } else {
            val sourceUrl: HttpUrl? = uri.toHttpUrlOrNull()
            val sourceHost = sourceUrl?.host
            if (sourceHost != null) {
                val sourceHostLower = sourceHost.lowercase().removePrefix("www.")
                val blacklistedDomains = ConfigSettingStore.getConfig().photoSaveDomainBlacklist
                for (domain in blacklistedDomains) {
                    val domainToCompare = domain.replace("www.".toRegex(), "")
                    if (sourceHostLower == domainToCompare) {
                        canSave = false
                        break
                    }
                }
            }
            return canSave
        }
    }

/** The static door callers write as `ImageSaveChecker.canSave(item)`. */
object ImageSaveChecker {
    @JvmStatic
    fun canSave(item: FeedItem): Boolean = item.canSave
}
