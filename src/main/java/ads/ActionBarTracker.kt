/*
 * Shows the add-magazine-to-home prompt for a followed topic section through UserCommsManager, but
 * only when the caller asks for it; otherwise it does nothing.
 */
package ads

import app.ads2.UserCommsManager
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

object ActionBarTracker {
    fun openFollowedTopic(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String, showAddMagazineToHomePrompt: Boolean) {

        if (showAddMagazineToHomePrompt) {
            UserCommsManager.promptAddMagazineToHome(activity, followedTopicSection, navFrom)
        }
    }
}
