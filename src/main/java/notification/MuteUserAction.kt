/*
 * When invoked, this no-argument action passes the notification row's activity and the linked user
 * to SocialHelper.confirmMuteUser.
 */
package notification

import flipboard.model.FeedSectionLink
import flipboard.util.SocialHelper
import notification.NotificationAdapter.NotificationViewHolder

class MuteUserAction(val viewHolder: NotificationViewHolder, val link: FeedSectionLink) :
    () -> Unit {
    override fun invoke() {
        SocialHelper.confirmMuteUser(viewHolder.activity, link)
    }
}
