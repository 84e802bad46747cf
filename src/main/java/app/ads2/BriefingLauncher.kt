/*
 * Routes three briefing actions to one of three places: opening the briefing, sharing an item and
 * opening a section link. The choice depends on whether the current user has briefing enabled and
 * whether the package checked by isPackageEnabled is installed and enabled. The places are that
 * separate app, its store listing, or this app's own screens. openBriefing, and every route that
 * leaves this app, starts an activity and then records an open_flipboard usage event with the
 * chosen target and the caller's navFrom. All store hops share one intent builder, so they carry
 * the same referrer fields apart from campaign.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.util.isPackageEnabled
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * This class does the routing of which app should open each deeplink.
 */
object BriefingLauncher {

    /**
     * The referrer fields are joined into one string and appendQueryParameter then percent-encodes
     * it. For campaign "x" the query becomes
     * id=flipboard.app&referrer=utm_source%3Dbriefing%26utm_medium%3Dbriefing_plus%26utm_campaign%3Dx.
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val uriStringBuilder = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
        uriStringBuilder.appendQueryParameter("id", "flipboard.app")
        val referrer: Map<String, String> = mapOf(
            "utm_source" to "briefing",
            "utm_medium" to "briefing_plus",
            "utm_campaign" to campaign
        )
        uriStringBuilder.appendQueryParameter(
            "referrer",
            referrer.entries.joinToString("&") { (k, v) -> "$k=$v" })
        intent.data = uriStringBuilder.build()
        // Pins the intent to the store app's package, so a browser is not offered as a handler for
        // the https link.
        intent.setPackage("com.android.vending")
        // NEW_TASK is needed because openBriefing may start this from a plain Context rather than
        // an Activity.
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return intent
    }

    /**
     * Runs only after startActivity has returned, so a launch that throws records no event.
     */
    private fun submitOpenEvent(
        targetId: UsageEvent.TargetId,
        navFrom: String
    ) {
        val usageEvent =
            UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    /**
     * If briefing is enabled, shares the item's sourceURL with the separate app, or opens the
     * store page when that app is missing. Otherwise it runs this app's own flip action on the
     * item and records no usage event.
     */
    fun shareItem(activity: FlipboardActivity, item: FeedItem, navFrom: String, campaign: String) {
        if (FlipboardManager.instance.currentUser.isBriefingEnabled) {
            var targetId: UsageEvent.TargetId
            val sendIntent: Intent
            if (activity.packageManager.isPackageEnabled("flipboard.app")) {
                sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                sendIntent.type = "text/plain"
                // The explicit class name sends the text straight to the share alias, so no
                // chooser is shown.
                sendIntent.setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                targetId = UsageEvent.TargetId.flipboard
            } else {
                sendIntent = buildPlayStoreIntent(campaign)
                targetId = UsageEvent.TargetId.play_store
            }
            activity.startActivity(sendIntent)
            submitOpenEvent(targetId, navFrom)
        } else {
            SectionActionDispatcher.dispatchFlipAction(
                SectionNavigationArgs(
                    activity, null, navFrom
                ), SectionItemRequest.FeedItemTarget(item)
            )
        }
    }

    @JvmStatic
    fun openBriefing(
        context: Context,
        navFrom: String,
        campaign: String
    ) {
        val intent: Intent
        val targetId: UsageEvent.TargetId
        // The briefing-disabled check comes first, so a disabled user stays in this app even when
        // the other app is installed; that case is logged with target briefing.
        if (!FlipboardManager.instance.currentUser.isBriefingEnabled) {
            intent = LaunchActivity.createIntentForSection(context, navFrom)
            targetId = UsageEvent.TargetId.briefing
        } else if (context.packageManager.isPackageEnabled("flipboard.app")) {
            intent = Intent()
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
            targetId = UsageEvent.TargetId.flipboard
        } else {
            intent = buildPlayStoreIntent(campaign)
            targetId = UsageEvent.TargetId.play_store
        }
        context.startActivity(intent)
        submitOpenEvent(targetId, navFrom)
    }

    /**
     * With briefing enabled and the other app present, a deep link opens the section there. With
     * briefing enabled but no app, brand-safe links open here and others go to the store. With
     * briefing disabled, the link always opens here.
     */
    @JvmStatic
    fun openSectionLink(
        activity: Activity,
        sectionLink: ValidSectionLink,
        isBrandSafe: Boolean,
        navFrom: String,
        navInfo1: String? = null,
        navInfo2: String? = null,
        ad: Ad? = null,
        section: Section? = null,
        campaign: String = "briefing_plus_unknown",
    ) {
        if (FlipboardManager.instance.currentUser.isBriefingEnabled) {
            if (activity.packageManager.isPackageEnabled("flipboard.app")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.data = Uri.parse("flipboard://showSection/" + sectionLink.remoteId)
                intent.setPackage("flipboard.app")
                activity.startActivity(intent)
                submitOpenEvent(UsageEvent.TargetId.flipboard, navFrom)
            } else if (isBrandSafe) {
                openSectionInApp(
                    sectionLink,
                    ad,
                    section,
                    activity,
                    navFrom,
                    navInfo1,
                    navInfo2
                )
            } else {
                activity.startActivity(buildPlayStoreIntent(campaign))
                submitOpenEvent(UsageEvent.TargetId.play_store, navFrom)
            }
        } else {
            openSectionInApp(sectionLink, ad, section, activity, navFrom, navInfo1, navInfo2)
        }
    }

    /**
     * Opens the section inside this app, tagging the launch with a boolean extra, and records no
     * usage event.
     */
    @JvmStatic
    private fun openSectionInApp(
        sectionLink: ValidSectionLink,
        ad: Ad?,
        section: Section?,
        activity: Activity,
        navFrom: String,
        navInfo1: String?,
        navInfo2: String?,
    ) {
        SectionLauncher
            .fromSectionLink(sectionLink, ad, section)
            .open(
                activity,
                navFrom,
                navInfo1,
                navInfo2
            ) { putExtra("extra_launched_from_samsung", true) }
        // Must follow the start call so the slide-up transition applies to the activity just
        // launched.
        activity.overridePendingTransition(
            R.anim.slide_up,
            R.anim.nothing
        )
    }
}
