/*
 * Usage events for shares of a magazine or item link (for instance an invitation to contribute).
 */
package sharing

import flipboard.toolbox.usage.UsageEvent

object ShareEventLogger {

    /** Submits [action] for the link [url] to magazine [remoteId] (and item [itemId]), opened from [navFrom]. */
    @JvmStatic
    fun logShareEvent(action: UsageEvent.EventAction, remoteId: String?, itemId: String?, url: String?, navFrom: String?) {
        UsageEvent.create(action, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.magazine_id, remoteId)
            .set(UsageEvent.CommonEventData.item_id, itemId)
            .set(UsageEvent.CommonEventData.url, url)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
