/*
 * A callable that records a click usage event when the user taps "not now" on the email
 * confirmation prompt, tagging it with the section and navigation source.
 */
package flipboard.service

import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

class EmailNotNowAction(private val sectionId: String?, private val navFrom: String?) : () -> Unit {
    override fun invoke() {
        with(UsageEvent.create(EventAction.click, EventCategory.general)) {
            set(CommonEventData.method, "tap_not_now")
            set(CommonEventData.type, "confirm_email")
            set(CommonEventData.section_id, sectionId)
            set(CommonEventData.nav_from, navFrom)
            submit()
        }
    }
}
