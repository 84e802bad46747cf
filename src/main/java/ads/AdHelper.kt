/*
 * Builds the key-value targeting map sent with ad requests, and reads ad insertion and preparation
 * counts from a settings override or the remote config. It reports video ad events such as pause,
 * rewind, fullscreen and playback quartiles to metric logging, tracking URLs, the measurement
 * session and analytics. It also runs the report-ad flow: showReportDialog opens an action sheet
 * of reasons, reportAdFromView sends the flag for the chosen reason, and uploadAdInfo posts the
 * ad, the report and an optional screenshot. State is held in the object's fields, and the
 * tracking methods are synchronized on the object. trackPlaybackPercent relies on a caller-owned
 * array to remember which quartiles have already fired.
 */
package ads

import android.content.Context
import android.view.View
import app.ads.NativeVideoAdSession
import app.util2.AndroidUtils
import app.ads2.ActionSheet
import app.ads2.CrashlyticsLogger
import app.ads2.LocationHelper
import app.ads2.SnackbarHelper
import app.ads2.VideoSourceResolver
import app.experiments.ExperimentsManager
import app.util.observeOnIoThread
import app.util.subscribeOnIoThread
import app.util.toJsonBody
import flipboard.activities.FlipboardActivity
import flipboard.ads.OmidAdManager
import flipboard.app.flipping.Flipper
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.FeedAdManager
import flipboard.service.AdOverrideSettings
import flipboard.service.BoardInfo
import flipboard.service.ConfigHolder
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import json.ModelSerializer
import observers.SimpleObserver
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import consent2.PrivacySettings
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional
import kotlin.jvm.internal.Ref

object AdHelper {
    @JvmStatic
    val log = FlipLog.create(AdHelper::class.java.simpleName)

    @JvmStatic
    var adIdLookupFailures = 0

    /**
     * Empty until assigned elsewhere; observeAdAvailable reads an empty value as false.
     */
    @JvmStatic
    var limitAdTracking: Optional<Boolean> = Optional.empty<Boolean>()

    @JvmStatic
    val adInsertionRangeFlipping: Int
        get() {
            // The override is stored as a string and parsed with toInt, so it must hold an integer
            // or the getter throws NumberFormatException; a missing key gives the "-1" default.
            var limit = SettingsPrefs.getSettingsPrefs().getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
            // Any value of -1 or less means no override, and 0 or above is used as is. E.g.
            // override "0" returns 0, while no override with a config value of 0 returns 1 because
            // of coerceAtLeast.
            if (limit <= -1) {
                limit = ConfigSettingStore.getConfig().adInsertionRange.coerceAtLeast(1)
            }
            return limit
        }

    @JvmStatic
    val adInsertionRangeNgl: Int
        get() {
            // Same rule as adInsertionRangeFlipping, but with the scroll-mode key and config
            // field: override "5" returns 5, and no override returns the config value raised to at
            // least 1.
            var limit = SettingsPrefs.getSettingsPrefs().getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
            if (limit <= -1) {
                limit = ConfigSettingStore.getConfig().adInsertionRangeNGL.coerceAtLeast(1)
            }
            return limit
        }

    @JvmStatic
    val adPrepFlipping: Int
        get() {
            // Unlike the insertion ranges, the config fallback is returned without a lower bound,
            // so a config value of 0 or below passes through.
            val overrideValue = SettingsPrefs.getSettingsPrefs().getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
            return if (overrideValue <= -1) {
                ConfigSettingStore.getConfig().adPrep
            } else {
                overrideValue
            }
        }

    /**
     * Same override-then-config rule as adPrepFlipping, using the scroll-mode key and config
     * field.
     */
    val adPrepNgl: Int
        get() {
            val overrideValue = SettingsPrefs.getSettingsPrefs().getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
            return if (overrideValue <= -1) {
                ConfigSettingStore.getConfig().adPrepNGL
            } else {
                overrideValue
            }
        }

    /**
     * Assembles the request parameters in a fixed order, so a later put replaces any same-named
     * key taken from the ad unit's kvs. Values mix strings, the Int ad position and lists. The
     * flint ad adds header-bidding keys, and brand safety keys come from both shouldAddBrandSafety
     * and the targeting keys.
     */
    @JvmStatic
    fun buildAdParams(isScrolling: Boolean, fromBriefing: Boolean, adPosition: Int, canPlaceVideoAd: Boolean, adUnit: AdUnit?, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?, flintWinAd: Ad? = null, isLimitedAdTrackingEnabledValue: String? = null): Map<String, Any> {
        // toMutableMap copies the ad unit's kvs, so the puts below leave the AdUnit unchanged;
        // with no unit or no kvs the map starts empty and keeps insertion order.
        val params: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: LinkedHashMap()
        // Flags are sent as "1"/"0" strings, as are the other booleans below.
        params["ngl"] = if (isScrolling) "1" else "0"

        if (null != isLimitedAdTrackingEnabledValue) {
            params["limit_ad_tracking"] = isLimitedAdTrackingEnabledValue
        }

        params["ad_position"] = adPosition

        // Autoplay is allowed only when the board can autoplay, tracking is allowed and the caller
        // can place a video ad; any false makes autoplay_video_ok "0".
        var autoVideoOk = BoardInfo.canAutoplay() && VideoSourceResolver.isTrackingAllowed()

        if (!canPlaceVideoAd) {
            autoVideoOk = false
        }

        params["autoplay_video_ok"] = if (autoVideoOk) "1" else "0"

        if (flintWinAd != null) {
            val flcpm = flintWinAd.flcpm
            if (flcpm != null) {
                FeedAdManager.log.debug {
                    "flint header bidding: flcpm $flcpm ad_type ${flintWinAd.ad_type} sub_type ${flintWinAd.sub_type} "
                }
                // A VAST winner's price is sent only when autoplay is allowed, while a non-VAST
                // winner's price is always sent. E.g. isVast true with autoVideoOk false adds no
                // FLCPM key, but the bidder and ad id below are still added.
                if (!flintWinAd.isVast || autoVideoOk) {
                    // A set flcpm override replaces the winner's own value.
                    params["FLCPM"] = AdOverrideSettings.flcpmOverride ?: flcpm
                }
            }
            val winner = flintWinAd.flint_bidder
            if (winner != null) {
                params["flint_bidder"] = winner
            }
            val winningAdId = flintWinAd.flint_ad_id
            if (winningAdId != null) {
                params["flint_ad_id"] = winningAdId
            }
        }

        // The brand_safety flag depends only on shouldAddBrandSafety's mode, locale and version
        // checks; the targeting keys below are added independently of it.
        if (shouldAddBrandSafety(fromBriefing)) {
            params["brand_safety"] = "1"
        }
        // Each list key is sent only when non-empty, so no empty list is ever put in the map.
        if (brandSafetyTargetingKeys != null) {
            if (brandSafetyTargetingKeys.tags.isNotEmpty()) {
                params["brand_safety_tags"] = brandSafetyTargetingKeys.tags
            }
            if (brandSafetyTargetingKeys.keywords.isNotEmpty()) {
                params["keywords"] = brandSafetyTargetingKeys.keywords
            }
            if (brandSafetyTargetingKeys.adjacentTopics.isNotEmpty()) {
                params["adjacent_topics"] = brandSafetyTargetingKeys.adjacentTopics
            }
            if (brandSafetyTargetingKeys.contentUrls.isNotEmpty()) {
                params["content_urls"] = brandSafetyTargetingKeys.contentUrls
            }
            val brandSafetySummaryUrl = brandSafetyTargetingKeys.firstContentUrl
            if (brandSafetySummaryUrl != null) {
                params["turl"] = brandSafetySummaryUrl
            }
            // Null means unknown, and the key is then omitted; otherwise it becomes "1" or "0".
            val isFirstAdjacentItemClean = brandSafetyTargetingKeys.isFirstUrlClean
            if (isFirstAdjacentItemClean != null) {
                params["isFirstAdjacentItemClean"] = if (isFirstAdjacentItemClean) "1" else "0"
            }
        }
        // The device and user context keys that follow are set on every call and replace any
        // same-named kvs.
        params["connection"] = FlipboardManager.instance.networkManager.connectionType
        params["experiments"] = ExperimentsManager.experimentList
        // Check if we are running as an Android System App
        if (AndroidUtils.isSystemApp(FlipboardManager.instance.appContext)) {
            params["bundle_status"] = "1"
        }
        // Pass through promotion id to ad server
        val installPromo = SettingsPrefs.getNoBackupPrefs().getString("install_promotion_id", null)
        if (installPromo != null) {
            params["promotion"] = installPromo
        }
        val privacyCookie = PrivacySettings.getUsPrivacyString()
        if (privacyCookie != null) {
            params["us_privacy"] = privacyCookie
        }
        // Only whether a last known location exists is sent, never the location itself.
        params["has_location"] = if (LocationHelper.getLastLocation() == null) "0" else "1"
        params["has_email"] = if (FlipboardManager.instance.currentUser.hasEmail()) "1" else "0"
        params["has_verified_email"] = if (FlipboardManager.instance.currentUser.hasVerifiedEmail()) "1" else "0"
        return params
    }

    /**
     * Emits a single value: the tracking flag held at the moment this is called, with an empty
     * Optional read as false. A later reassignment of limitAdTracking is not seen by an Observable
     * that was already built.
     */
    fun observeAdAvailable(context: Context): Observable<Boolean> {
        return Observable.just(limitAdTracking)
                .map { limitTracking -> limitTracking.orElse(false) }
    }

    /** The ad parameters as a url query (`key=value&...`, both encoded), sent to the ad server as one value. */
    @JvmStatic
    fun toQueryString(params: Map<String, Any>): String =
        params.entries.joinToString("&") { (key, value) ->
            java.net.URLEncoder.encode(key, "UTF-8") + "=" + java.net.URLEncoder.encode(value.toString(), "UTF-8")
        }

    @JvmStatic
    fun shouldAddBrandSafety(fromBriefing: Boolean = false): Boolean {
        // Both the language and the country of the default locale must match Locale.US, so e.g.
        // en-GB or es-US give false.
        val isUS = Locale.getDefault().language == Locale.US.language && Locale.getDefault().country == Locale.US.country
        // && stops at the first false term, so isVersionAtLeast is reached only with fromBriefing
        // false and always compares against the non-briefing threshold.
        return !FlipboardManager.instance.isRestrictedMode &&
                !fromBriefing &&
                isUS &&
                isVersionAtLeast(ConfigHolder.getConfig().adBrandSafetyMinAppVersion, fromBriefing)
    }

    /**
     * Returns false for a null config version. Otherwise it compares parsed version codes and
     * returns true when the config value parses to no more than the threshold picked by
     * fromBriefing.
     */
    fun isVersionAtLeast(checkVersion: String?, fromBriefing: Boolean): Boolean {
        if (checkVersion == null) {
            return false
        }
        val brandSafetyOptionalNglAvailableVersion = if (fromBriefing) "3.4.4" else "4.3.25"
        return FlipboardManager.instance.parseVersionCode(checkVersion) <= FlipboardManager.instance.parseVersionCode(brandSafetyOptionalNglAvailableVersion)
    }

    /**
     * Joins keys and values without encoding, unlike toQueryString above. The JvmName avoids a JVM
     * clash with toQueryString(Map), because the receiver compiles to the first parameter.
     */
    @JvmName("mapToQueryString")
    fun Map<String, Any>.toQueryString(): String {
        return entries.joinToString("&") { "${it.key}=${it.value}" }
    }

    /**
     * True unless the config sets disableAdReportButton.
     */
    val isAdReportButtonEnabled: Boolean
        get() = !ConfigSettingStore.getConfig().disableAdReportButton

    /**
     * Synchronized on AdHelper, like the other track methods, so tracking calls from different
     * threads run one at a time. Only the first Tracking entry that has pause URLs is fired, and a
     * null list fires nothing.
     */
    @JvmStatic
    @Synchronized
    fun trackPause(adMetrics: AdMetricValues?, adValues: Ad?, feedItemTrackingUrls: List<Tracking>?, query: Boolean) {
        FeedAdManager.logAdMetricFlag(adMetrics?.pause, adValues, true, query)
        val pauseTrackingUrls = feedItemTrackingUrls?.firstOrNull { it.pause != null }?.pause
        pauseTrackingUrls.sendTrackingUrls()
    }

    /**
     * @param percentage between 0-100%
     */
    @JvmStatic
    fun trackPlaybackPosition(adItem: FeedItem?,
                              percentage: Int,
                              adMetrics: AdMetricValues?,
                              videoAdSession: NativeVideoAdSession?,
                              durationSeconds: Float,
                              context: Context?,
                              feedItemTrackingUrls: List<Tracking>?,
                              firedQuartileMetrics: BooleanArray,
                              query: Boolean,
                              isNgl: Boolean) {
        // Forwards to trackPlaybackPercent with isPersistentVideoAd left at false.
        trackPlaybackPercent(adItem, percentage, adMetrics, videoAdSession, durationSeconds, context, feedItemTrackingUrls, firedQuartileMetrics, query, isNgl)
    }

    /**
     * @param percentage between 0-100%
     */
    @JvmStatic
    @Synchronized
    fun trackPlaybackPercent(adItem: FeedItem? = null,
                             percentage: Int,
                             adMetrics: AdMetricValues?,
                             videoAdSession: NativeVideoAdSession? = null,
                             durationSeconds: Float = 0F,
                             context: Context? = null,
                             feedItemTrackingUrls: List<Tracking>?,
                             firedQuartileMetrics: BooleanArray,
                             query: Boolean,
                             isNgl: Boolean,
                             isPersistentVideoAd: Boolean = false) {

        // Out-of-range input is logged and ignored, and firedQuartileMetrics is left unchanged.
        if (percentage < 0 || percentage > 100) {
            CrashlyticsLogger.logException(IllegalStateException("Position percentage is wrong $percentage"))
            return
        }

        // Convert the percentage to quartiles
        val currentQuartile = percentage / 25
        // Track all quartiles that have not been fired up to and including the current quartile
        val quartilesToBeFired = (currentQuartile downTo 0).takeWhile { !firedQuartileMetrics[it] }

        // percentage / 25 maps 0–24 to 0, 25–49 to 1, 50–74 to 2, 75–99 to 3 and 100 to 4, so
        // firedQuartileMetrics needs at least five entries. The walk runs down from the current
        // quartile and stops at the first one already fired; e.g. 60% with only index 0 set fires
        // 2 and then 1, highest first.
        for (quartilePosition in quartilesToBeFired) {
            // When there are no metrics, nothing is marked fired, so each skipped quartile is
            // tried again on the next call.
            if (adMetrics == null) continue

            // Marked before any reporting, so a later call never fires this quartile a second
            // time.
            firedQuartileMetrics[quartilePosition] = true
            FeedAdManager.logAdMetricUntimed(adMetrics.getImpressionForPosition(quartilePosition), null, false, query, isNgl)
            // The metric above is logged even without tracking URLs; the URL, session and
            // analytics steps below need the list.
            if (feedItemTrackingUrls != null) {
                when (quartilePosition) {
                    0 -> {
                        val startTrackingUrls = feedItemTrackingUrls.firstOrNull { it.start != null }?.start
                        startTrackingUrls.sendTrackingUrls()
                        // Volume falls back to 0 when there is no context. The session calls are
                        // posted to the UI thread rather than run here.
                        val volume = context?.let { OmidAdManager.getVolumeFraction(it) } ?: 0F
                        FlipboardManager.instance.runOnUiThread { videoAdSession?.updateProgress(durationSeconds, volume) }
                        // Only flint ads log an impression here, merging the ad's own impression
                        // URLs with any found in its VAST data.
                        val ad = adItem?.flintAd
                        if (ad != null) {
                            val trackingUrls = ArrayList<String>()
                            if (ad.impression_tracking_urls != null) {
                                trackingUrls.addAll(ad.impression_tracking_urls!!)
                            }
                            adItem.vast?.ad?.impression?.let { trackingUrls.addAll(it) }

                            FeedAdManager.logImpression(ad.impressionValue, FeedAdManager.AdEvent2.IMPRESSION, trackingUrls, ad, null)

                            // The session is started only for flint ads, after its progress update
                            // has been posted.
                            FlipboardManager.instance.runOnUiThread { videoAdSession?.start() }
                        }

                        // The persistent-ad event is logged before the generic start event, and
                        // both are logged only when quartile 0 first fires.
                        if (isPersistentVideoAd) {
                            FlipboardManager.instance.analytics.logEvent("see_persistent_video_ad", null)
                        }
                        FlipboardManager.instance.analytics.logEvent("playback_percent_0", null)
                    }
                    1 -> {
                        val firstQuartileTrackingUrls = feedItemTrackingUrls.firstOrNull { it.firstQuartile != null }?.firstQuartile
                        firstQuartileTrackingUrls.sendTrackingUrls()
                        FlipboardManager.instance.runOnUiThread { videoAdSession?.firstQuartile() }
                        FlipboardManager.instance.analytics.logEvent("playback_percent_25", null)
                    }
                    2 -> {
                        val midpointTrackingUrls = feedItemTrackingUrls.firstOrNull { it.midpoint != null }?.midpoint
                        midpointTrackingUrls.sendTrackingUrls()
                        FlipboardManager.instance.runOnUiThread { videoAdSession?.midpoint() }
                        FlipboardManager.instance.analytics.logEvent("playback_percent_50", null)
                    }
                    3 -> {
                        val thirdQuartileTrackingUrls = feedItemTrackingUrls.firstOrNull { it.thirdQuartile != null }?.thirdQuartile
                        thirdQuartileTrackingUrls.sendTrackingUrls()
                        FlipboardManager.instance.runOnUiThread { videoAdSession?.thirdQuartile() }
                        FlipboardManager.instance.analytics.logEvent("playback_percent_75", null)
                    }

                    // Index 4 is reached only at exactly 100%.
                    4 -> {
                        val completeTrackingUrls = feedItemTrackingUrls.firstOrNull { it.complete != null }?.complete
                        completeTrackingUrls.sendTrackingUrls()
                        FlipboardManager.instance.runOnUiThread { videoAdSession?.complete() }
                        FlipboardManager.instance.analytics.logEvent("playback_percent_100", null)

                        if (isPersistentVideoAd) {
                            FlipboardManager.instance.analytics.logEvent("persistent_video_ad_completed", null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs only the rewind metric; no tracking URLs are fired.
     */
    @JvmStatic
    @Synchronized
    fun trackRewind(adMetrics: AdMetricValues?, adValues: Ad?, query: Boolean) {
        FeedAdManager.logAdMetricFlag(adMetrics?.rewind, adValues, true, query)
    }

    /**
     * Logs the tap-to-expand metric, tells the session it expanded and fires the first fullscreen
     * URL list found. Unlike the quartile calls, expand runs on the calling thread.
     */
    @Synchronized
    fun trackFullscreen(adMetrics: AdMetricValues?,
                        adValues: Ad?,
                        videoAdSession: NativeVideoAdSession? = null,
                        feedItemTrackingUrls: List<Tracking>? = null,
                        query: Boolean) {
        FeedAdManager.logAdMetricFlag(adMetrics?.tap_to_expand, adValues, true, query)
        videoAdSession?.expand()
        val fullscreenTrackingUrls = feedItemTrackingUrls?.firstOrNull { it.fullscreen != null }?.fullscreen
        fullscreenTrackingUrls.sendTrackingUrls()
    }

    /**
     * A null receiver does nothing; otherwise the whole list goes to
     * FeedAdManager.fireTrackingUrls.
     */
    private fun List<String>?.sendTrackingUrls() = this?.let { FeedAdManager.fireTrackingUrls(it) }

    fun showReportDialog(
            activity: FlipboardActivity,
            section: Section?,
            ad: FeedItem,
            contentView: View
    ) {
        // The exit event is built before the sheet is shown but is only filled in and submitted by
        // the dismiss listener below.
        val exitEvent: UsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            exitEvent.set(UsageEvent.CommonEventData.item_id, it)
        }

        val actionSheet = ActionSheet.create(activity)
        // Shared with AdReportDialogAction; the dismiss listener reads its element to record
        // success as 1 or 0.
        val typeSelected = Ref.BooleanRef()
        val onReportTypeSelected = AdReportDialogAction(activity, actionSheet, section, ad, contentView, exitEvent, typeSelected)

        actionSheet.setTitle(R.string.ad_reporting_title)
        // dismissOnClick is false for every reason, so tapping a reason does not by itself close
        // the sheet.
        actionSheet.addItem(R.string.ad_reporting_deceptive, dismissOnClick = false, onClicked = AdReasonDeceptiveCallback(onReportTypeSelected))
        actionSheet.addItem(R.string.ad_reporting_broken, dismissOnClick = false, onClicked = AdReasonBrokenCallback(onReportTypeSelected))
        actionSheet.addItem(R.string.ad_reporting_irrelevant, dismissOnClick = false, onClicked = AdReasonIrrelevantCallback(onReportTypeSelected))
        actionSheet.addItem(R.string.ad_reporting_inappropriate, dismissOnClick = false, onClicked = AdReasonInappropriateCallback(onReportTypeSelected))
        actionSheet.addItem(R.string.ad_reporting_scam, dismissOnClick = false, onClicked = AdReasonFakeCallback(onReportTypeSelected))
        actionSheet.setOnDismissListener {
            exitEvent.set(UsageEvent.CommonEventData.success, if (typeSelected.element) 1 else 0)
            exitEvent.submit()
        }
        actionSheet.show()
        // The enter event is created and submitted only after show is called.
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            enterEvent.set(UsageEvent.CommonEventData.item_id, it)
        }
        enterEvent.submit()
    }

    /** Uploads the reported ad, the report and (but for irrelevant ads) a screenshot to [url]. */
    fun uploadAdInfo(url: String, activityView: View, adItem: FeedItem, reportBody: AdReportingBody, selectedPendingAddCommentAttention: ReportReason) {
        val context = activityView.context
        // Irrelevant reports skip the capture, so no screenshot part is sent for them.
        val screenshot = if (selectedPendingAddCommentAttention != ReportReason.irrelevant) {
            Flipper.create(context, AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault))
                    .capture(activityView)
        } else {
            null
        }
        val screenshotFile = screenshot?.let { screenshot ->
            val filePath = context.cacheDir.absolutePath.run {
                if (this[length - 1] != '/') {
                    this + "/"
                } else {
                    this
                }
            } + "report_ad_screenshot.jpg"
            val file = File(filePath)
            // Any earlier screenshot at this fixed name is removed first, so each report writes a
            // fresh file.
            file.delete()
            try {
                file.createNewFile()
                SnackbarHelper.saveBitmapToFile(screenshot.bitmap, file)
                file.asRequestBody("image/jpeg".toMediaType())
            } catch (ex: IOException) {
                CrashlyticsLogger.logException(ex, "Failed to upload ad info to S3")
                null
            } finally {
                // Runs after both success and failure, so release is called whether or not the
                // file was written.
                Flipper.release(screenshot)
            }
        }
        // A null from serialisation leaves that part null instead of stopping the upload.
        val adItemBody = ModelSerializer.toJson(adItem)?.toJsonBody()
        val reportJson = ModelSerializer.toJson(reportBody)
        val reportBodyBody = reportJson?.toJsonBody()
        // Sends the stored set from VideoSourceResolver together with the three parts. The success
        // and error handlers run as side effects, and SimpleObserver starts the request.
        FlipboardManager.instance.apiClient.client
                .uploadAdReport(url, VideoSourceResolver.getStoredFtvSet(), screenshotFile, adItemBody, reportBodyBody)
                .observeOnIoThread()
                .subscribeOnIoThread()
                .doOnNext(AdInfoUploadSuccessHandler(reportJson.orEmpty()))
                .doOnError(AdInfoUploadErrorHandler)
                .subscribe(SimpleObserver())
    }

    /** Reports the ad shown in [view] for the reason picked. */
    fun reportAdFromView(activity: FlipboardActivity, section: Section?, feedItem: FeedItem, selectedPendingAddCommentAttention: ReportReason, view: View) {
        val item = feedItem.refersTo ?: feedItem // items may be wrapped in another item
        val title = item.strippedTitle
        // The excerpt tries the stripped excerpt first, then the subtitle, then the caption.
        val excerpt = item.strippedExcerptText ?: item.subtitle ?: item.caption
        // Ad-specific fields come from the outer feedItem, while the content fields above come
        // from the unwrapped item.
        val advertiserName = feedItem.dfpUnifiedNativeAd?.advertiser ?: feedItem.advertiserName
        // The mediation adapter name is taken from the ad holder first, then from the native ad's
        // response info.
        val mediationAdapterClassName = feedItem.adHolder?.ad?.mediationAdapterClassName ?: feedItem.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName
        val imageUrl = item.image?.getImage() ?: item.availableImage?.getImage()
        val clickValue = feedItem.clickValue
        val impressionValue = feedItem.impressionValue
        val flintId = feedItem.flintAd?.flint_ad_id
        val orderId = feedItem.flintAd?.orderId
        val gamAdUnit = section?.meta?.adHints?.gamAdUnit?.unit_id
        val body = AdReportingBody(title, excerpt, advertiserName, mediationAdapterClassName, imageUrl, clickValue, impressionValue, flintId, orderId, gamAdUnit)

        val queryId = feedItem.adHolder?.ad?.queryId?.toString()
        val sectionId = section?.remoteId
        // Attachments are uploaded unless the config disables them, and internal builds upload
        // even then. E.g. disabled true on a non-internal build gives false; every other
        // combination gives true.
        val shouldUploadAdData = !(ConfigSettingStore.getConfig().disableAdReportAttachmentUpload && !FlipboardManager.instance.isInternalBuild())
        // The flag is sent only when both a query id and a section remote id exist; otherwise an
        // exception is logged and nothing is sent.
        if (queryId != null && sectionId != null) {
            FlipboardManager.instance.apiClient.client
                    .flagAd(queryId, sectionId, selectedPendingAddCommentAttention.name, shouldUploadAdData, body.wrapper)
                    .observeOnIoThread()
                    .subscribeOnIoThread()
                    .doOnNext(AdReportSuccessHandler(body, shouldUploadAdData, view, feedItem, selectedPendingAddCommentAttention))
                    .doOnError(AdReportErrorHandler)
                    .subscribe(SimpleObserver())
        } else {
            CrashlyticsLogger.logException(RuntimeException("No queryId To report ad with"))
        }

        // The thank-you snackbar shows at once, whether or not the flag was sent or has succeeded.
        SnackbarHelper.showSnackbar(view, activity, R.string.thank_you_feedback, null)
    }
}
