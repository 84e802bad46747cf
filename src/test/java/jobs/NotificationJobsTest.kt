package jobs

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ads2.UserCommSeenStore
import flipboard.activities.EduFullScreenActivity
import com.google.firebase.messaging.FirebaseMessagingService
import flipboard.core.R
import flipboard.fcm.FlipboardFcmMessagingService
import flipboard.login.OnboardingController
import flipboard.service.FlipboardUrlHandler
import jobs.AppDriver.app
import jobs.AppDriver.waitUntil
import consent2.PrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NotificationJobsTest : JobTest() {
    /** Starts the app from the launcher as the user does, lets home settle and returns the screens it started. */
    private fun launch(): List<Intent> {
        val launcher = AppDriver.start(AppDriver.launcherIntent())
        val home = AppDriver.start(AppDriver.nextStarted(launcher)!!)
        UserActions.settle()
        return generateSequence { AppDriver.nextStarted(home) }.toList()
    }

    private fun List<Intent>.edu() = filter { it.component?.className == EduFullScreenActivity::class.java.name }

    /**
     * Job 51: the group-magazines education waits for the launch prompts that come first (consent check, privacy notice);
     * then a later start shows it once and remembers it as seen.
     */
    @Test
    fun launchEducationIsShownOnceAndRemembered() {
        AppDriver.manager.markFirstLaunchDone()
        OnboardingController.markPrivacyPolicySeen()
        assertTrue(launch().edu().isEmpty())
        assertEquals(1, launch().edu().size)
        assertTrue(UserCommSeenStore.hasSeen("launch_group_magazines"))
        assertTrue(launch().edu().isEmpty())
    }

    private fun policyNotices() = ShadowDialog.getShownDialogs().filter { d ->
        d.findViewById<TextView>(android.R.id.message)?.text?.toString() == app.getString(R.string.privacy_policy_updated)
    }

    /**
     * Job 40: the first start of home asks the consent library (where no privacy law applies it stores "not applicable" and
     * no other prompt shows); the next start shows the privacy-policy update notice, which once seen is not shown again.
     */
    @Test
    fun consentCheckThenPrivacyPolicyNoticeUntilSeen() {
        AppDriver.manager.markFirstLaunchDone()
        assertTrue(PrivacySettings.isConsentPending)
        assertTrue(launch().edu().isEmpty())
        assertTrue(policyNotices().isEmpty())
        assertFalse(PrivacySettings.isConsentPending)
        assertEquals("1---", PrivacySettings.ccpaConsent)

        assertTrue(launch().edu().isEmpty())
        val notice = policyNotices().single() as AlertDialog
        assertTrue(notice.isShowing)
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        UserActions.settle()
        assertTrue(OnboardingController.privacyPolicyLastSeenSeconds > 0)
        launch()
        assertEquals(1, policyNotices().size)
    }

    /** Job 35: the notifications link opens the inbox, which lists the notices the server holds for the user. */
    @Test
    fun notificationsLinkOpensInboxWithServerNotices() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        AppDriver.manager.markFirstLaunchDone()
        val home = AppDriver.follow(Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://shownotifications")).setPackage(app.packageName))
        waitUntil(what = "notices in the inbox") {
            UserActions.settle(100)
            Views.all(home).filterIsInstance<TextView>().any { it.isShown && it.text.contains("Casey Curator started following you") }
        }
        fun row(text: String): View {
            var row: View = Views.all(home).first { it is TextView && it.isShown && it.text.contains(text) }
            while (row.findViewById<View>(R.id.notification_item_button_follow) == null) row = row.parent as View
            return row
        }
        // Eddie, whom the reader follows on the server, shows as followed, with no Follow
        val eddie = row("Eddie Editor started following you")
        waitUntil(what = "Eddie shown as followed") { eddie.findViewById<View>(R.id.following_button_internal).isShown }
        assertFalse(eddie.findViewById<View>(R.id.follow_button_internal).isShown)
        // the notice's inline Follow follows Casey on the server
        row("Casey Curator started following you").findViewById<View>(R.id.follow_button_internal).performClick()
        waitUntil(what = "the follow on the server") { UserActions.get("/v1/social/followers/1003?serviceUserid=1003&userid=1003").contains("Riley Reader") }
    }

    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Job 36: a push message for the signed-in user reaches the app's messaging service and is posted on the general channel. */
    @Test
    fun pushMessageIsPostedAsNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val delivery = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val declared = app.packageManager.resolveService(delivery, 0)
        assertEquals(FlipboardFcmMessagingService::class.java.name, declared?.serviceInfo?.name)
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get() as FirebaseMessagingService
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "push-1")
            .putExtra("uid", "1001")
            .putExtra("title", "Morning Reads")
            .putExtra("alert", "A new story in Morning Reads")
            .putExtra("actionURL", "flipboard://showsection/flipboard%2Fmagazine%252F2001"))
        waitUntil(what = "the notification") { shadowOf(notifications).allNotifications.isNotEmpty() }
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("general_flipboard", posted.channelId)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(FlipboardUrlHandler::class.java.name, tap.component?.className)
    }

    /** Job 36: a notice the user swipes away is forgotten even when another came after it, so the next one shows alone. */
    @Test
    fun dismissedNotificationIsNotGroupedIntoTheNext() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get() as FirebaseMessagingService
        fun push(id: String, title: String, url: String?) = service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", id).putExtra("uid", "1001").putExtra("title", title).putExtra("alert", "$title today")
            .apply { url?.let { putExtra("actionURL", it) } })
        fun title(text: String) = shadowOf(notifications).allNotifications
            .firstOrNull { it.extras.getCharSequence("android.text") == text }?.extras?.getCharSequence("android.title")
        push("dismiss-1", "Morning Reads", null)
        waitUntil(what = "the first notification") { title("Morning Reads today") != null }
        val first = shadowOf(notifications).allNotifications.single()
        push("dismiss-2", "Science", "flipboard://showsection/flipboard%2Ftopic%252Fscience")
        waitUntil(what = "the second notification") { shadowOf(notifications).allNotifications.size == 2 }
        // the user swipes the first away: the system sends its delete intent (a cancelled one reaches no one)
        try { first.deleteIntent.send() } catch (e: android.app.PendingIntent.CanceledException) {}
        AppDriver.idle()
        push("dismiss-3", "Evening Reads", null)
        waitUntil(what = "the third notification") { title("Evening Reads today") != null }
        assertEquals("Evening Reads", title("Evening Reads today"))
    }

    /** Job 36: a push saying that someone added a post to a magazine tells who added it and where, not the bare alert. */
    @Test
    fun addedPostPushNamesWhoAndWhichMagazine() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get() as FirebaseMessagingService
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "added-1").putExtra("uid", "1001").putExtra("alert", "New in a magazine")
            .putExtra("group", """{"type":"addedPost","actor":{"uid":1003,"name":"Casey Curator"},"magazine":{"magazineId":"2001","magazineText":"Morning Reads"}}"""))
        waitUntil(what = "the notification") { shadowOf(notifications).allNotifications.isNotEmpty() }
        assertEquals(app.getString(R.string.notification_title_added_post, "Casey Curator", "Morning Reads"),
            shadowOf(notifications).allNotifications.single().extras.getCharSequence("android.text")?.toString())
    }
}
