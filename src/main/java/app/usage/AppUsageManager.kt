/*
 * Collects and reports app usage events by giving the shared UsageManager the context it needs:
 * session ID, user, device mode, network, experiments, version and upload host. Construction
 * stores the object in the companion's instance, which reportCrash relies on. It then renews the
 * session ID immediately and again on a daily timer, and forwards each network-available signal to
 * networkBecameAvailable. The session ID lives in a field read by getSessionId, while the launch
 * counters live in shared preferences. Events are serialized through BinaryDecoder, and
 * sendToFirebase mirrors each event into a Firebase analytics bundle.
 */
package app.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import app.ads2.logException
import app.experiments.ExperimentsManager
import app.ngl.FeatureSwitches
import serialization.BinaryDecoder
import app.json.toList
import okhttp3.OkHttpClient
import app.util.JsonUtil
import app.util.StringFormatter
import app.util2.AndroidUtils
import flipboard.io.NetworkAvailable
import flipboard.service.ConfigSettingStore
import flipboard.service.ContentGuideStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.FlipLog
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class AppUsageManager(
    appContext: Context,
    httpClient: OkHttpClient
) : UsageManager(
    appContext = appContext,
    httpClient = httpClient,
    sendToFirebase = Companion::sendToFirebase,
    logException = ::logException
) {
    companion object {
        /**
         * Set by init on construction; reading it before any instance exists throws
         * UninitializedPropertyAccessException, so reportCrash works only after construction.
         */
        lateinit var instance: AppUsageManager

        /**
         * Builds a crash_report event from the last section, item, URL and screen recorded in
         * crash info, plus the exception's class name and the thread name, and hands it to the
         * instance's cache.
         */
        fun reportCrash(thread: Thread, ex: Throwable) {
            val event = UsageEvent.create(
                UsageEvent.EventAction.crash_report,
                UsageEvent.EventCategory.general
            )
                .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                .set(UsageEvent.CommonEventData.target_id, thread.name)
            instance.addToCache(listOf(event))
        }

        /**
         * Copies each event_data entry into a Bundle. Int, Long, String, Float and Double keep
         * their types and anything else is stringified. The bundle is logged under the name
         * category_action; with no event_data, an empty bundle is still logged.
         */
        fun sendToFirebase(event: UsageEvent) {
            val bundle = Bundle()
            event.event_data?.let {
                for ((key, value) in it) {
                    when (value) {
                        is Int -> bundle.putInt(key, value)
                        is Long -> bundle.putLong(key, value)
                        is String -> bundle.putString(key, value)
                        is Float -> bundle.putFloat(key, value)
                        is Double -> bundle.putDouble(key, value)
                        else -> bundle.putString(key, value.toString())
                    }
                }
            }
            FlipboardManager.instance.firebaseAnalytics.logEvent("${event.event_category}_${event.event_action}", bundle)
        }
    }

    private val logger = FlipLog.getOrCreate("usage")

    /**
     * Computed on the first getVersion call, so FlipboardManager.instance must be ready by then;
     * the name and code pair is picked by isBoxerBuild, and debug is always reported as false.
     */
    private val appVersion by lazy {
        constructAppVersionString(
            versionName = if (FlipboardManager.instance.isBoxerBuild) "3.4.4" else "4.3.25",
            versionCode = if (FlipboardManager.instance.isBoxerBuild) 3189 else 5445,
            isFlipsterBuild = FlipboardManager.instance.hasInternalPackage(),
            isDebugBuild = false
        )
    }

    private var sessionId: String? = null

    init {
        instance = this

        // Renew the session ID daily, starting shortly before the next midnight.
        val calendar = Calendar.getInstance()
        // Seconds are ignored and one minute is subtracted: at 22:30 the delay is 86,400,000 −
        // (79,200,000 + 1,800,000 + 60,000) = 5,340,000 ms, so the first run lands at 23:59 and
        // then repeats every 24 hours.
        val delay = 24 * 60 * 60 * 1000L - (
                calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L +
                        calendar.get(Calendar.MINUTE) * 60 * 1000L +
                        60 * 1000L
                )
        Timer("usage").schedule(object : TimerTask() {
            override fun run() = renewSessionId()
        }, delay, 24 * 60 * 60 * 1000L)
        // Also runs immediately, so each construction counts as one launch on top of each timer
        // tick.
        renewSessionId()

        // Only NetworkAvailable states pass the filter, and each one triggers
        // networkBecameAvailable.
        FlipboardManager.instance.networkManager.networkStates()
            .filter { it is NetworkAvailable }
            .subscribe { networkBecameAvailable() }
    }

    /** Constructs a session ID of the form "YY-DDD-SS".  */
    fun renewSessionId() {
        logger.d("Renewing session ID")
        val prefs = FlipboardManager.instance.preferences
        // Both counters are incremented and written back on every renewal, so timer ticks raise
        // them too, not only app starts.
        var launchCount = prefs.getInt("launchCount", 0)
        var versionLaunchCount = prefs.getInt("currentVersionLaunchCount", 0)
        launchCount++
        versionLaunchCount++
        prefs.edit()
            .putInt("launchCount", launchCount)
            .putInt("currentVersionLaunchCount", versionLaunchCount)
            .apply()

        val cal = Calendar.getInstance()
        // The last field wraps at 100: on day 45 with a launch count of 107, the ID ends in
        // -045-07.
        sessionId = StringFormatter.format(
            "%02d-%03d-%02d",
            cal.get(Calendar.YEAR) % 100,
            cal.get(Calendar.DAY_OF_YEAR),
            launchCount % 100
        )
    }

    override fun getActivatedVersion() = FlipboardManager.instance.installedVersion
    override fun getAppMode() = if (FlipboardManager.instance.isTablet) "apad" else "aphone"
    override fun getContentGuideEdition() =
        ContentGuideStore.currentEdition?.locale ?: ContentGuideStore.locale
    /**
     * Yields true or null, never false, so an unset flag is reported as absent rather than false.
     */
    override fun getFromBriefing(): Boolean? =
        if (FlipboardManager.instance.preferences.getBoolean("from_briefing", false)) true else null
    override fun getNetwork() = FlipboardManager.instance.networkManager.currentNetworkType()
    override fun getNetworkOperatorName(): String =
        (FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
    override fun getProductType() =
        if (FlipboardManager.instance.isBoxerBuild) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android
    override fun getReferringCampaign(): String? = FlipboardManager.instance.preferences.getString("campaign", null)
    override fun getRunningExperiments() = ExperimentsManager.getAllExperiments()
    override fun getSessionId(): String? = sessionId
    override fun getUdid(): String? = FlipboardManager.instance.udid
    override fun getUsageUrl(): String? {
        val config = ConfigSettingStore.getConfig()
        // Internal-package builds send to the beta host; all others use the regular usage host
        // from config.
        return if (FlipboardManager.instance.hasInternalPackage()) {
            config.betaUsageV2Host
        } else {
            config.usageV2Host
        }
    }
    override fun getUserId() = FlipboardManager.instance.currentUser.uid.toLong()
    override fun getVariant() = if (FeatureSwitches.isNglVariantEnabled()) "ngl" else null
    override fun getVersion() = appVersion
    override fun isInDarkTheme() = AndroidUtils.isInNightMode(FlipboardManager.instance.appContext)

    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
        // Checked first so that events are pretty-printed only when logging is on, which skips the
        // serialization cost otherwise.
        if (logger.isEnabled) {
            for (event in usageEvents) {
                logger.d("${event.event_category} / ${event.event_action} :")
                logger.d(JsonUtil.getPrettyJSON(serialize(event)))
            }
        }
    }

    /**
     * Decodes UsageEvent objects with a streaming read and collects them into a list.
     */
    override fun readValues(inputStream: InputStream) =
        BinaryDecoder.fromJsonStreaming(inputStream, UsageEvent::class.java).toList()

    override fun serialize(usageEvent: Any) = BinaryDecoder.serialize(usageEvent)
    override fun serialize(usageEvent: Any, outputStream: OutputStream) = BinaryDecoder.write(usageEvent, outputStream)
}
