/*
 * Asks the user to confirm blocking a link's author and, on confirmation, blocks them through
 * SocialHelper. Invoking the action builds a dialog from the row's context, titled with the
 * author's display name. The cancel button carries no listener, so it blocks nothing.
 */
package notification

import android.view.View
import dialog.AlertDialogBuilder
import flipboard.core.R
import flipboard.model.FeedSectionLink
import flipboard.util.SocialHelper
import notification.NotificationAdapter.NotificationViewHolder

class BlockUserAction(
    val viewHolder: NotificationViewHolder,
    val link: FeedSectionLink,
    val view: View?
) : () -> Unit {
    override fun invoke() {
        AlertDialogBuilder(viewHolder.itemView.context).apply {
            setTitle(
                viewHolder.itemView.context.getString(
                    R.string.block_user_alert_title,
                    link.authorDisplayName
                )
            )
            setMessageRes(R.string.block_user_alert_message)
            setNegativeButton(R.string.block_user_cancel_button, null)
            // Runs only when the user confirms, and view must be non-null by then because it is
            // force-unwrapped. The user id and service are taken from the link.
            setPositiveButton(R.string.block_user_confirm_button) { _, _ ->
                SocialHelper.blockUser(
                    link.userID,
                    link.service,
                    view!!
                )
            }
            showDialog()
        }
    }
}
