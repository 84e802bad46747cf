/*
 * Opens the contributors screen of a magazine (GenericFragmentActivity type 16).
 */
package ads

import app.ads2.IntentLauncher
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

object ContributorsNavigator {
    @JvmStatic
    fun showContributors(activity: FlipboardActivity, section: Section, navFrom: String) {
        IntentLauncher.openSection(activity, section.remoteId, navFrom)
    }
}
