package ads

import flipboard.toolbox.usage.UsageEvent

/** The pages of the profile tab: the user's magazines (and boards) and storyboards, in flipper order. */
enum class ProfilePage(val usageType: UsageEvent.EventAction, val metricType: String, val index: Int) {
    MAGAZINES(UsageEvent.EventAction.tap_magazines, "magazineCount", 0),
    STORYBOARDS(UsageEvent.EventAction.tap_storyboards, "packageCount", 1),
}
