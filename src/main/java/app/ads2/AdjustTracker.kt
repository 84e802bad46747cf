/*
 * Wires the Adjust SDK into the app and keeps its attribution data in the settings preferences.
 * initialize must run once at startup. It registers the deep-link and attribution listeners before
 * Adjust.onCreate, tags sessions with the user's uid, and hooks the activity lifecycle so Adjust
 * sees resume and pause. Attribution callbacks fill the stored token, campaign and group. The
 * deep-link handler reads that token to tag incoming links, logs a usage event, and hands the
 * link's parameters to OnboardingController.
 */
package app.ads2

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import app.util2.PreferenceDelegates
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import flipboard.login.OnboardingController
import flipboard.service.FlipboardManager
import flipboard.service.getSettingsPrefs
import flipboard.toolbox.usage.UsageEvent

object AdjustTracker {

    /**
     * Stored in the settings preferences, so the values survive restarts; written by
     * onAttributionChanged and, as a fallback, by handleDeeplink.
     */
    var token: String? by PreferenceDelegates.stringPref(getSettingsPrefs(), "adjust_token")
    var adCampaign: String? by PreferenceDelegates.stringPref(getSettingsPrefs(), "adjust_ad_campaign")
    var adGroup: String? by PreferenceDelegates.stringPref(getSettingsPrefs(), "adjust_ad_group")

    @JvmStatic
    fun initialize(application: Application, appToken: String) {
        // Always the production environment; there is no branch for any other environment.
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION

        val adjustConfig = AdjustConfig(application, appToken, environment)
        // Passing false makes the listener always return false, which tells the Adjust SDK not to
        // open the link itself.
        adjustConfig.setOnDeeplinkResponseListener { uri -> handleDeeplink(false, uri) }
        adjustConfig.setOnAttributionChangedListener { attribution -> onAttributionChanged(attribution) }
        // The listeners are set on the config before onCreate so they are in place when the SDK
        // starts.
        Adjust.onCreate(adjustConfig)
        val uid = FlipboardManager.instance.currentUser.uid
        setUid(uid)

        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    /**
     * Tags the deep link with the Adjust tracker token, reports it and stores its onboarding data.
     * Returns [result] unchanged.
     */
    private fun handleDeeplink(result: Boolean, uri: Uri): Boolean {
        var uri = uri
        // A cached token wins; otherwise the current attribution's tracker token is used and
        // cached, and if neither exists the link is left without the adjust_t parameter.
        if (token != null) {
            uri = uri.buildUpon().appendQueryParameter("adjust_t", token).build()
        } else {
            val tracker = Adjust.getAttribution().trackerToken
            if (tracker != null) {
                token = tracker
                uri = uri.buildUpon().appendQueryParameter("adjust_t", token).build()
            }
        }
        val fromString = uri.getQueryParameter("from")
        val sectionId = uri.getQueryParameter("section_id")
        val referUrl = uri.getQueryParameter("refer_url")
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                .set(UsageEvent.CommonEventData.url, uri.toString())
                .set(UsageEvent.CommonEventData.method, if (Analytics.isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)

        if (fromString != null) {
            event.set(UsageEvent.CommonEventData.nav_from, fromString)
        }
        if (sectionId != null) {
            event.set(UsageEvent.CommonEventData.section_id, sectionId)
        }
        if (referUrl != null) {
            event.set(UsageEvent.CommonEventData.refer_url, referUrl)
        }
        event.submit()

        OnboardingController.origin = fromString
        // With no section_id, a link whose from is "home" opens "flipboard/coverstories"; any
        // other from leaves the section null.
        OnboardingController.sectionId = sectionId ?: if (fromString == "home") "flipboard/coverstories" else null
        OnboardingController.referrer = uri.toString()
        OnboardingController.campaign = referUrl

        val promotionId = uri.getQueryParameter("promotion_id")
        // The promotion id is kept only for links whose from is "promotion", e.g.
        // from=promotion&promotion_id=42 stores "42".
        if (fromString == "promotion" && promotionId != null) {
            getSettingsPrefs().edit().putString("install_promotion_id", promotionId).apply()
        }
        return result
    }

    private fun onAttributionChanged(attribution: AdjustAttribution) {
        // Overwrites all three stored values on each call, including with null when the
        // attribution lacks a field.
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    /**
     * Only resume and pause are forwarded to Adjust; the other callbacks are left empty.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Adjust attaches session callback parameters to later session reports; setUid is called from
     * initialize with the current user's uid.
     */
    fun setUniqueId(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun setUid(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }
}
