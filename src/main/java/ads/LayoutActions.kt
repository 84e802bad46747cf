/*
 * Opens the page behind a section header's "contributors" metric: the magazine's contributors.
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
