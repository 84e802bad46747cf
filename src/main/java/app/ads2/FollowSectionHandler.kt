/*
 * Presents a user-comms item for following a feed section. It fills the section's remote id into
 * the accept action's value and the section's title into the item title, and skips the item
 * entirely when either result is null or blank. On accept it shows a short snackbar whose message
 * names the followed section, built from a string resource.
 */
package app.ads2

import android.view.View
import app.util.StringFormatter
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsItem

internal class FollowSectionHandler(
        private val link: FeedSectionLink,
        private val activity: FlipboardActivity,
        private val view: View
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        showFollowSection(item)
    }

    fun showFollowSection(item: UserCommsItem) {
        val formattedAcceptValue = item.acceptButtonAction?.value?.let { UserCommsManager.formatText(it, link.remoteid) }
        val formattedTitle = UserCommsManager.formatText(item.title, link.title)

        // isBlank() != false is true for both null and blank, so a missing acceptButtonAction,
        // whose value yields null, returns here before anything is shown.
        if (formattedAcceptValue?.isBlank() != false || formattedTitle?.isBlank() != false) return

        with(UserCommsManager) {
            item.presentItem(
                    activity = activity,
                    view = view,
                    acceptValue = formattedAcceptValue,
                    title = formattedTitle,
                    onAccept = { _, _ ->
                        showSnackbar(
                                view,
                                StringFormatter.format(activity.getString(R.string.section_followed_toast_message), link.title),
                                Snackbar.LENGTH_SHORT
                        )
                    }
            )
        }
    }
}
