/*
 * Wraps an add-to-favorites request as a no-argument function so it can be stored and run later.
 * Nothing happens at construction. Each invoke adds the section under key and performs the
 * magazine request with the saved type, data, tag and opmlImport, so invoking it twice issues two
 * requests.
 */
package ads

import ads.MagazineActions.performMagazineRequest
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class DeferredMagazineAction(private val section: Section,
                             private val key: String,
                             private val activity: FlipboardActivity,
                             private val type: UsageEvent.EventDataType,
                             private val data: UsageEvent.MethodEventData,
                             private val tag: String,
                             private val opmlImport: Boolean) : () -> Unit {
    override fun invoke() {
        FavoritesManager.addFavorite(section, key).performMagazineRequest(activity, key,
                section, type, data, tag, opmlImport)
    }
}
