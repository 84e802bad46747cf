/*
 * Presents a user-comms item whose seen flag is stored under launch_group_magazines and whose
 * action opens a profile with the activity and title string that the action callback receives.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class GroupMagazinesHandler(private val activity: FlipboardActivity) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        showGroupMagazines(item)
    }

    fun showGroupMagazines(item: UserCommsItem) {
        with(UserCommsManager) {
            item.presentItem(
                    activity = activity,
                    markSeen = { UserCommSeenStore.setSeen("launch_group_magazines", true) },
                    onAction = { activity, uiTitle -> IntentLauncher.openProfile(activity, uiTitle) }
            )
        }
    }
}
