/*
 * Logs an invite-contributor share event for a magazine when a broadcast arrives. `createIntent`
 * builds an explicit intent to this receiver that carries the magazine's remote id, partner id,
 * invite link and navigation source as string extras. `onReceive` reads those extras back and
 * passes them to `MagazineActions.logShareEvent`.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ads.MagazineActions
import flipboard.toolbox.usage.UsageEvent

/**
 * Receiver that logs the invite contributor usage event for a magazine
 */
class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without extras logs nothing. A key that is missing reads back as null.
        intent.extras?.apply {
            MagazineActions.logShareEvent(
                    UsageEvent.EventAction.invite_contributor,
                    getString(EXTRA_MAGAZINE_REMOTE_ID),
                    getString(EXTRA_MAGAZINE_PARTNER_ID),
                    getString(EXTRA_MAGAZINE_INVITE_LINK),
                    getString(EXTRA_MAGAZINE_NAV_FROM))
        }
    }

    companion object {
        private const val EXTRA_MAGAZINE_REMOTE_ID = "extra_magazine_remote_id"
        private const val EXTRA_MAGAZINE_PARTNER_ID = "extra_magazine_partner_id"
        private const val EXTRA_MAGAZINE_INVITE_LINK = "extra_magazine_invite_link"
        private const val EXTRA_MAGAZINE_NAV_FROM = "extra_nav_from"

        /**
         * Unlike the other values, `partnerId` may be null and is stored as a null extra.
         */
        fun createIntent(context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String): Intent {
            return Intent(context, InviteContributorReceiver::class.java).apply {
                putExtra(EXTRA_MAGAZINE_REMOTE_ID, remoteId)
                putExtra(EXTRA_MAGAZINE_PARTNER_ID, partnerId)
                putExtra(EXTRA_MAGAZINE_INVITE_LINK, inviteLink)
                putExtra(EXTRA_MAGAZINE_NAV_FROM, navFrom)
            }
        }
    }
}
