/*
 * Loads one Google Ad Manager banner view for a feed position and decides when detail-page banners
 * may load. queryAd first reads the advertising ID info on the IO dispatcher. It then builds
 * targeting parameters from the section, the config and the brand-safety keys, asks AdQueryConfig
 * for the sizes that fit, and hands off to queryGamAd. queryGamAd wraps the callback-based
 * AdLoader in a suspending call that resumes with the loaded view or with null, and its callbacks
 * submit usage events. shouldLoadDetailBannerAd keeps a call counter per instance, so its pacing
 * depends on the same instance being reused.
 */
package app.ads3

import ads.AdHelper
import ads.BrandSafetyTargetingKeys
import android.content.Context
import android.util.Log
import app.ads2.NativeAdHelper
import app.support.toMillis
import app.util.VersionUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.LogTag
import java.util.UUID

class AdsRepository {

    companion object {
        private val logger = LogTag("ads")
    }

    /**
     * Counts shouldLoadDetailBannerAd calls that got past its config checks; it lives as long as
     * this repository instance.
     */
    private var attemptCount = 0

    //region Advertising ID info
    private suspend fun getAdvertisingIdInfo(context: Context): Pair<Boolean?, String?> {
        // Moved to the IO dispatcher because the ID lookup blocks. Returns the limit-tracking flag
        // with an ID, and adIdInfo.id is not used when tracking is limited.
        return withContext(Dispatchers.IO) {
            if (LogTag.isDebugEnabled()) {
                Log.d(logger.tag, "[getAdvertisingIdInfo] retrieving advertising ID info...")
            }
            try {
                val adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val isLimitAdTrackingEnabled = adIdInfo.isLimitAdTrackingEnabled
                val advertisingId = if (!isLimitAdTrackingEnabled) {
                    adIdInfo.id
                } else {
                    UUID(0L, 0L).toString()
                }
                if (LogTag.isDebugEnabled()) {
                    Log.d(
                        logger.tag,
                        "[getAdvertisingIdInfo] retrieved, isLimitAdTrackingEnabled=$isLimitAdTrackingEnabled, advertisingId=$advertisingId"
                    )
                }
                isLimitAdTrackingEnabled to advertisingId
            } catch (e: Exception) {
                if (LogTag.isDebugEnabled()) {
                    Log.d(logger.tag, "[getAdvertisingIdInfo] failed to retrieve")
                }
                // Any exception yields (null, null), so callers must treat a null flag as unknown.
                null to null
            }
        }
    }
    //endregion

    //region GAM ad
    private suspend fun queryGamAd(
        context: Context,
        adQueryConfig: AdQueryConfig,
        adSizes: Array<AdSize>,
        isLimitAdTrackingEnabled: Boolean,
        customTargetingParams: Map<String, Any>,
        item: FeedItem?,
        adPosition: Int
    ): AdManagerAdView? {
        // These precondition checks return null without building a loader, the same result as a
        // failed load.
        val gamAdUnitId = adQueryConfig.gamAdUnitId
        if (gamAdUnitId == null) {
            if (LogTag.isDebugEnabled()) {
                Log.d(logger.tag, "[queryGamAd] cannot query ad, no unit ID")
            }
            return null
        }
        if (adSizes.isEmpty()) {
            if (LogTag.isDebugEnabled()) {
                Log.d(logger.tag, "[queryGamAd] cannot query ad, no ad sizes")
            }
            return null
        }
        // Suspends until the loaded listener or onAdFailedToLoad resumes the continuation.
        return suspendCoroutine { cont ->
            if (LogTag.isDebugEnabled()) {
                Log.d(logger.tag, "[queryGamAd] querying ad...")
            }

            val requestStartedAt = System.currentTimeMillis()
            // Random per-request ID that links this request's inventory and click events.
            val adId = UUID.randomUUID()

            val adLoader = AdLoader.Builder(context, gamAdUnitId)
                .forAdManagerAdView(object : OnAdManagerAdViewLoadedListener {
                    override fun onAdManagerAdViewLoaded(adManagerAdView: AdManagerAdView) {
                        val timeSpentMs = System.currentTimeMillis() - requestStartedAt
                        if (LogTag.isDebugEnabled()) {
                            Log.d(logger.tag, "[queryGamAd] onAdManagerAdViewLoaded, took ${timeSpentMs}ms")
                        }
                        // Log inventory event
                        val event = UsageEvent.create(
                            UsageEvent.EventAction.inventory,
                            UsageEvent.EventCategory.ad
                        )
                        event[UsageEvent.CommonEventData.item_id] = adId
                        event[UsageEvent.CommonEventData.section_id] = adQueryConfig.feedId
                        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.gam
                        // Maps the served size back to an AdSlotSize; it is null if the view
                        // reports no size.
                        event[UsageEvent.CommonEventData.display_style] = adManagerAdView.adSize?.run { AdSlotSize.fromSize(width, height) }
                        event[UsageEvent.CommonEventData.flip_count] = adPosition
                        // The flag here is false both when tracking is not limited and when the ID
                        // lookup failed, because queryAd passes null as false.
                        event[UsageEvent.CommonEventData.success] = if (isLimitAdTrackingEnabled) 1 else 0
                        event[UsageEvent.CommonEventData.time_spent] = timeSpentMs
                        event.submit()

                        cont.resume(adManagerAdView)
                    }
                }, *adSizes)
                .withAdListener(object : AdListener() {
                    override fun onAdClicked() {
                        if (LogTag.isDebugEnabled()) {
                            Log.d(logger.tag, "[queryGamAd] onAdClicked")
                        }
                        val event = UsageEvent.create(
                            UsageEvent.EventAction.click,
                            UsageEvent.EventCategory.ad
                        )
                        event[UsageEvent.CommonEventData.item_id] = adId
                        event[UsageEvent.CommonEventData.section_id] = adQueryConfig.feedId
                        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.gam
                        event.submit()
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        if (LogTag.isDebugEnabled()) {
                            Log.d(logger.tag, "[queryGamAd] onAdFailedToLoad")
                        }
                        // The caller cannot tell a failed load from a missing unit ID or empty
                        // size list, since all three give null.
                        cont.resume(null)
                    }
                })
                .build()

            // Only the item's source URL is sent as content URL; a null item sends none.
            adLoader.loadAd(
                NativeAdHelper.buildAdManagerRequest(
                    contentUrl = item?.sourceURL,
                    neighboringContentUrls = null,
                    targetingKeyValues = customTargetingParams
                )
            )
        }
    }
    //endregion GAM ad

    //region Unified [queryAd]
    suspend fun queryAd(
        context: Context,
        adQueryConfig: AdQueryConfig,
        section: Section,
        item: FeedItem?,
        availableWidthDp: Int,
        availableHeightDp: Int,
        canPlaceVideoAd: Boolean,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        adPosition: Int
    ): AdManagerAdView? {
        if (LogTag.isDebugEnabled()) {
            Log.d(logger.tag, "[queryAd] config: $adQueryConfig")
        }
        // Only the limit-tracking flag is used; the advertising ID itself is discarded.
        val isLimitAdTrackingEnabled = getAdvertisingIdInfo(context).first
        val targetingParams = AdHelper.buildAdParams(
            section.isRefreshable,
            adQueryConfig.isBriefingApp,
            adPosition,
            canPlaceVideoAd,
            section.meta.adHints?.gamAdUnit,
            brandSafetyTargetingKeys,
            isLimitedAdTrackingEnabledValue = isLimitAdTrackingEnabled?.let { if (it) "1" else "0" }
        )
        if (LogTag.isDebugEnabled()) {
            Log.d(logger.tag, "[queryAd] targeting params: $targetingParams")
        }
        return queryGamAd(
            context = context,
            adQueryConfig = adQueryConfig,
            adSizes = adQueryConfig.getAdSizesFor(availableWidthDp, availableHeightDp),
            isLimitAdTrackingEnabled = isLimitAdTrackingEnabled ?: false,
            customTargetingParams = targetingParams,
            item = item,
            adPosition = adPosition
        )
    }
    //endregion Unified [queryAd]

    //region Detail banner ad
    val detailAdRefreshIntervalMillis: Long? get() =
        if (ConfigSettingStore.getConfig().detailAdRefreshMinAppVersion?.let {
                // The getter rereads config on each access and returns null unless a minimum
                // version is configured and met and the interval is positive.
                VersionUtils.isAtLeast("4.3.25", it) } == true) {
            ConfigSettingStore.getConfig().detailAdRefreshInterval.takeIf { it > 0 }?.toMillis()
        } else {
            null
        }

    fun shouldLoadDetailBannerAd(adQueryConfig: AdQueryConfig): Boolean {
        if (adQueryConfig.gamAdUnitId == null) {
            if (LogTag.isDebugEnabled()) {
                Log.d(logger.tag, "[shouldLoadDetailBannerAd] disabled, no unit ID")
            }
            return false
        }
        // Detail banners need the 320x50 size to have passed the version filter in AdQueryConfig.
        if (!adQueryConfig.enabledAdSizes.contains(AdSlotSize._320x50)) {
            if (LogTag.isDebugEnabled()) {
                Log.d(logger.tag, "[shouldLoadDetailBannerAd] disabled for app version")
            }
            return false
        }
        val detailAdPacing = ConfigSettingStore.getConfig().detailAdPacing
        if (detailAdPacing <= 0) {
            if (LogTag.isDebugEnabled()) {
                Log.d(logger.tag, "[shouldLoadDetailBannerAd] disabled, DetailAdPacing: $detailAdPacing")
            }
            return false
        }
        // With pacing 3, calls with counts 0, 1, 2, 3 give true, false, false, true. Calls
        // rejected by the earlier checks do not advance the counter.
        val shouldLoad: Boolean = (attemptCount % detailAdPacing == 0)
        if (LogTag.isDebugEnabled()) {
            Log.d(logger.tag, "[shouldLoadDetailBannerAd] shouldLoad: $shouldLoad (pacing=$detailAdPacing, attempt=$attemptCount)")
        }
        // Incremented after the check so the first paced call loads.
        attemptCount++
        return shouldLoad
    }
    //endregion
}
