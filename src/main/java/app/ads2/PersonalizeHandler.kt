/*
 * Presents a user-comms item anchored to the given view; accepting marks follow_tab_tip_id as
 * shown through UserCommsManager, and the seen flag is stored under personalize_for_you in
 * UserCommSeenStore.
 */
package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class PersonalizeHandler(
        private val activity: FlipboardActivity,
        private val view: View
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        showPersonalize(item)
    }

    fun showPersonalize(item: UserCommsItem) {
        with(UserCommsManager) {
            item.presentItem(
                    activity = activity,
                    view = view,
                    onAccept = { _, _ -> UserCommsManager.markShown("follow_tab_tip_id") },
                    markSeen = { UserCommSeenStore.setSeen("personalize_for_you", true) }
            )
        }
    }
}
