/*
 * Opens the page behind a community header's "contributors" metric: the group's members.
 */
package ads

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

object LayoutActions {
    @JvmStatic
    fun openLayout(activity: FlipboardActivity, section: Section, navFrom: String) {
        ContributorsNavigator.showContributors(activity, section, navFrom)
    }
}
