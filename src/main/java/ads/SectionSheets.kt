/*
 * Opens a section's bottom sheet menu and builds and submits section usage events for taps and
 * edits.
 */
package ads

import app.usage.UsageEventFactory
import com.flipboard.bottomsheet.BottomSheetLayout
import community.BottomSheetMenuFactory
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

private fun submitFastSwitcherTap(section: Section) {
    val usageEvent = UsageEventFactory
        .createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher,
            section)
    usageEvent.submit()
}

fun submitEditEvent(
    section: Section,
    navFrom: String,
    topics: List<TopicInfo>? = null
) {
    val usage = UsageEventFactory
        .createSectionEvent(UsageEvent.EventCategory.magazine,
            UsageEvent.EventAction.tap_edit, section)
    usage[UsageEvent.CommonEventData.nav_from] = navFrom
    if (topics != null) {
        // Topic remote ids are joined with commas, so ids a and b give "a,b"; with null topics
        // target_id is not set.
        usage[UsageEvent.CommonEventData.target_id] = topics.joinToString(",") { t: TopicInfo -> t.remoteid }
    }
    usage.submit()
}

fun showViewAllMembers(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val layout: BottomSheetLayout = flipboardActivity.bottomSheetLayout
    // The sheet peeks at two thirds of the layout height, for example 600 for a 900-pixel layout.
    layout.setPeekSheetTranslation(layout.height * 2f / 3f)
    layout.showWithSheetView(BottomSheetMenuFactory(flipboardActivity, section).build())
    // Touch state is turned off while the sheet is up and restored by this dismiss listener.
    layout.addOnSheetDismissedListener { flipboardActivity.restoreTouchState() }
    flipboardActivity.updateTouchState(false, false)
    // Two events go out: the fast switcher tap as a section event, then a general click tagged
    // view_all_members with the section's type, id and nav source.
    submitFastSwitcherTap(section)
    val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
    usage[UsageEvent.CommonEventData.method] = "view_all_members"
    usage[UsageEvent.CommonEventData.type] = section.usageType
    usage[UsageEvent.CommonEventData.section_id] = section.remoteId
    usage[UsageEvent.CommonEventData.nav_from] = navFrom
    usage.submit()
}
