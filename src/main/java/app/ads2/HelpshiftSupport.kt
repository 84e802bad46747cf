/*
 * Wraps the Helpshift SDK: it installs the SDK, registers the push token, routes pushes, and opens
 * conversation and FAQ screens. Before any screen is shown, the user's Helpshift login state is
 * synced from the current account. Each screen also receives custom issue fields, built fresh on
 * every call from the device, locale and account state. A preference-backed flag records whether
 * the FCM token was registered, so that initialize can retry registration.
 */
package app.ads2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import app.util.AgentInfoHolder
import app.util.LazyDelegateFactory
import app.util2.AndroidUtils
import app.util2.PreferenceDelegates
import flipboard.core.R
import flipboard.service.ContentGuideStore
import flipboard.service.FlipboardManager
import flipboard.service.getSettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import com.helpshift.Helpshift
import push.FcmRegistrar
import java.util.Locale

object HelpshiftSupport {
    /**
     * Backed by a boolean settings preference that defaults to false. It is set by
     * registerFcmToken and read in initialize, so its value persists across launches.
     */
    private var isFcmTokenRegistered by LazyDelegateFactory.lazyProperty {
        PreferenceDelegates.booleanPref(getSettingsPrefs(), "helpshift_x_fcm_key_registered", false)
    }

    private fun buildCustomIssueFields(context: Context): Map<String, Any> {
        val fields = mutableMapOf<String, Any>()
        val locale = Locale.getDefault()

        // Stored as an array. For example, a zh_TW locale on a system app gives ["bundled",
        // "zh_TW"]. A non-Chinese locale on a regular app gives an empty array.
        fields["tags"] = mutableListOf<String>().apply {
            // tag "bundled" if we're a system app
            if (AndroidUtils.isSystemApp(context)) {
                add("bundled")
            }
            // add the full locale (e.g. zh_CN vs. zh_TW) as an extra tag for Chinese
            if (Locale.CHINESE.language == locale.language) {
                add(locale.toString())
            }
        }.toTypedArray()

        // Each entry is a map whose type is "singleline" and whose value is the field's string.
        fields["customIssueFields"] = mutableMapOf<String, Any>().apply {
            this["udid"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.udid)
            this["tuuid"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.tuuid)
            this["ui_style"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.launchTarget.name)

            // display info
            val metrics = AgentInfoHolder.displayMetrics
            // A 1080x1920 display with density 3.0 is reported as "1080x1920, densityScale=3.0".
            this["display_info"] = mapOf("type" to "singleline", "value" to "${metrics.widthPixels}x${metrics.heightPixels}, densityScale=${metrics.density}")
            this["font_scale"] = mapOf("type" to "singleline", "value" to metrics.scaledDensity.toString())
            this["content_guide_edition"] = mapOf("type" to "singleline", "value" to ContentGuideStore.locale)
        }
        return fields
    }

    @JvmStatic
    fun openHelpshiftChat(activity: Activity, navFrom: String) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.open_helpshift_chat, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
        // Identity is synced before the screen opens, so the conversation is tied to the current
        // account or to none.
        updateUserIdentity()
        Helpshift.showConversation(activity, buildCustomIssueFields(activity))
    }

    @JvmStatic
    fun showHelpshiftFaqs(activity: Activity) {
        updateUserIdentity()
        Helpshift.showFAQs(activity, buildCustomIssueFields(activity))
    }

    fun initialize(application: Application) {
        val options = mutableMapOf<String, Any>(
                "notificationIcon" to R.drawable.flipboard_status_bar
        )
        // Portrait is forced only on non-tablets. Tablets keep the SDK's default orientation.
        if (FlipboardManager.instance.isNotTablet) {
            options["screenOrientation"] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The platform id string is chosen by the Boxer build flag and passed as-is.
        Helpshift.install(application, if (FlipboardManager.instance.isBoxerBuild) {
            "HELPSHIFT_PLATFORM_ID_BOXER"
        } else {
            "HELPSHIFT_PLATFORM_ID"
        }, "support-desk.example", options)

        // Retry token registration if needed
        if (!isFcmTokenRegistered) {
            // The token arrives through a callback. A null token is skipped and leaves the flag
            // false, so the next initialize tries again.
            FcmRegistrar.fetchFcmToken { token ->
                if (token != null) {
                    registerFcmToken(token)
                }
            }
        }
    }

    private fun updateUserIdentity() {
        val currentUser = FlipboardManager.instance.currentUser
        // Logs out when no Flipboard account exists. Otherwise it logs in by user id, with an
        // email and name that are null if no "flipboard" service account is found.
        if (currentUser.isFlipboardAccountMissing) {
            Helpshift.logout()
        } else {
            val flipboardAccount = currentUser.findAccountByService("flipboard")
            Helpshift.login(mapOf(
                    "userId" to currentUser.userId,
                    "userEmail" to flipboardAccount?.email,
                    "userName" to flipboardAccount?.name
            ))
        }
    }

    /**
     * Returns true only when the payload's origin is "helpshift" and the SDK has handled it.
     * Otherwise the caller must handle the push.
     */
    fun handlePushNotification(data: Map<String, String>): Boolean {
        if (data["origin"] == "helpshift") {
            Helpshift.handlePush(data)
            return true
        }
        return false
    }

    fun registerFcmToken(token: String) {
        // The flag is set before the SDK call, so a later initialize will not fetch the token
        // again.
        isFcmTokenRegistered = true
        Helpshift.registerPushToken(token)
    }

    fun showConversation(activity: Activity, publishId: String) {
        // Opens the single FAQ identified by publishId, not a conversation screen.
        updateUserIdentity()
        Helpshift.showSingleFAQ(activity, publishId, buildCustomIssueFields(activity))
    }
}
