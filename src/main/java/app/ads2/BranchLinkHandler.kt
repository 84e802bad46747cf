/*
 * Supplies the app-side behaviour for a Branch deep-link helper. It enables handling only on first
 * launch, records where a deep link points, and builds intents to open a section or share a topic
 * invite. storeDeepLinkTarget saves the source on FlipboardManager, logs a usage event and passes
 * the section and source to OnboardingController. The two intent builders do not depend on that
 * state.
 */
package app.ads2

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.feed.BranchTopicInfo
import app.util.PendingIntentFlags.withMutability
import com.flipboard.branch.BranchHelper
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.login.OnboardingController
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object BranchLinkHandler : BranchHelper {

    /**
     * Branch links are handled only on the app's first launch.
     */
    override fun isEnabled(): Boolean {
        return FlipboardManager.instance.isFirstLaunch
    }

    override fun storeDeepLinkTarget(sectionToOpen: String?, source: String?) {
        FlipboardManager.instance.navFrom = "branch_deep_link"
        FlipboardManager.instance.source = source

        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.branch_deep_link)
        event.set(UsageEvent.CommonEventData.method, if (Analytics.isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
        event.set(UsageEvent.CommonEventData.url, source)
        event.set(UsageEvent.CommonEventData.section_id, sectionToOpen)
        event.submit()

        OnboardingController.sectionId = sectionToOpen
        OnboardingController.referrer = source
    }

    override fun createSectionIntent(context: Context, sectionIdToOpen: String?): Intent {
        return LaunchActivity.createIntent(context, "branch_deep_link", sectionIdToOpen)
    }

    override fun createBranchUrlIntent(context: Context, branchUrl: String, properties: BranchTopicInfo): Intent {
        val topicName = properties.topicName
        // Only the inviter's first word is used, e.g. "Ana Lee" gives "Ana"; an empty name gives
        // an empty string.
        val inviterName = properties.inviterName.split(" ").first()

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // The body format receives the topic name three times, followed by the link.
        val messageText = String.format(context.getString(R.string.invite_friend_to_topic_body), topicName, topicName, topicName, branchUrl)
        intent.putExtra(Intent.EXTRA_TEXT, messageText)
        val emailSubject = String.format(context.getString(R.string.invite_friend_to_topic_subject), inviterName, topicName)
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        intent.type = "text/plain"

        // The chooser overload that takes an IntentSender needs API 22, so newer devices also send
        // a broadcast to InviteBroadcastReceiver when a share target is picked. The fixed request
        // code with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val receiver = Intent(context, InviteBroadcastReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, 100110, receiver, PendingIntent.FLAG_UPDATE_CURRENT.withMutability(true))
            Intent.createChooser(intent, null, pendingIntent.intentSender)
        } else {
            Intent.createChooser(intent, null)
        }
    }
}
