/*
 * Opens the people of a community group from its header's "contributors" metric: the members sheet.
 */
package ads

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

object ContributorsNavigator {
    @JvmStatic
    fun showContributors(activity: FlipboardActivity, section: Section, navFrom: String) {
        showViewAllMembers(activity, section, navFrom)
    }
}
