package app.ads2

import ads.AdHelper
import ads.BrandSafetyTargetingKeys
import app.ads.AdSlotConfig
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.service.FeedAdManager
import flipboard.service.FeedAdManager.AdSlot
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subjects.Subject

/**
 * Turns one ad the ad server handed out into the ad to show. A no-ad stays a no-ad and an ad the
 * server filled itself is shown as it is; a dfp_redirect ad is requested from Ad Manager (with the
 * section's ad unit when allowed, the banner sizes that fit the page, the targeting key/values and,
 * when enabled, an Amazon bid), with [flintWinAd] as the fallback.
 */
internal class AdRequestHandler(
    private val ad: Ad?,
    private val adPosition: Int,
    private val flintWinAd: Ad?,
    private val section: Section?,
    private val pageWidthDp: Int,
    private val pageHeightDp: Int,
    private val adQueryConfig: AdSlotConfig,
    private val fromBriefing: Boolean,
    private val isScrolling: Boolean,
    private val canPlaceVideoAd: Boolean,
    private val brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
    private val neighboringUrls: List<String>,
    private val useSectionUnitUId: Boolean,
    private val enableAmazonTam: Boolean
) : Function<Int, ObservableSource<AdSlot>> {

    override fun apply(ignored: Int): ObservableSource<AdSlot> {
        val ad = ad ?: return Observable.error(IllegalStateException("No ad to request"))
        val adSlot = AdSlot(ad)
        if (ad.isNoAd) {
            return Observable.just(adSlot)
        }
        if (ad.sub_type != "dfp_redirect") {
            NativeAdHelper.prepareAdHolder(adSlot)
            return Observable.just(adSlot)
        }

        val item = ad.item ?: FeedItem("dfp-redirect").also { ad.item = it }
        val gamAdUnit = section?.meta?.adHints?.gamAdUnit
        if (useSectionUnitUId) {
            gamAdUnit?.unit_id?.let { item.dfp_unit_id = it }
        }
        if (item.dfp_unit_id == null) {
            return Observable.error(IllegalStateException("No DFP ad unit to request the ad from"))
        }
        FeedAdManager.log.d("[ Requesting DFP ad, position $adPosition ]")

        val supportedAdSizes = NativeAdHelper.getSupportedAdSizes(pageWidthDp, pageHeightDp, adQueryConfig, fromBriefing)
        val targeting = AdHelper.buildAdParams(isScrolling, fromBriefing, adPosition, canPlaceVideoAd, gamAdUnit,
                brandSafetyTargetingKeys, flintWinAd)
        val bid: Observable<Map<String, Any?>> = if (enableAmazonTam) {
            NativeAdHelper.createAmazonBidObservable()
        } else {
            Observable.just(emptyMap())
        }
        return bid.flatMap { bidTargeting ->
            val keyValues = LinkedHashMap<String, Any>(targeting)
            bidTargeting.forEach { (key, value) -> if (value != null) keyValues[key] = value }
            NativeAdHelper.loadDfpNativeAd(adSlot, section, fromBriefing, pageWidthDp, pageHeightDp, neighboringUrls,
                    supportedAdSizes, keyValues, adQueryConfig.enablePromotedCollection, flintWinAd)
        }
    }
}

/**
 * Takes the promoted collection a custom-format ad names (fetched from the ad API) as the ad's
 * item, with the ad's fields, its line item and, for the full-screen ad that goes with it, the ad
 * unit and the banner sizes that fit the page.
 */
internal class PromotedCollectionHandler(
    private val adHolder: AdSlot,
    private val nativeCustomTemplateAd: NativeCustomFormatAd,
    private val lineItemId: String?,
    private val fsaUnitId: String?,
    private val adObservable: Subject<AdSlot>,
    private val pageWidthDp: Int,
    private val pageHeightDp: Int
) : Consumer<FeedItemStream> {
    override fun accept(stream: FeedItemStream) {
        val collection = stream.stream?.firstOrNull()
        if (collection == null) {
            if (adObservable.hasObservers()) {
                adObservable.onError(IllegalStateException("Empty promoted collection"))
            }
            return
        }
        NativeAdHelper.applyPromotedCollectionFields(collection, nativeCustomTemplateAd)
        publishPromotedItem(adHolder, collection, lineItemId, fsaUnitId, adObservable, pageWidthDp, pageHeightDp)
    }
}

/**
 * Takes the storyboard a custom-format ad names (fetched from the ad API) as the ad's item, with
 * the ad's sponsor fields, as [PromotedCollectionHandler] does for collections.
 */
internal class PromotedStoryboardHandler(
    private val adHolder: AdSlot,
    private val nativeCustomTemplateAd: NativeCustomFormatAd,
    private val lineItemId: String?,
    private val fsaUnitId: String?,
    private val adObservable: Subject<AdSlot>,
    private val pageWidthDp: Int,
    private val pageHeightDp: Int
) : Consumer<FeedItemStream> {
    override fun accept(stream: FeedItemStream) {
        val storyboard = stream.stream?.firstOrNull()
        if (storyboard == null) {
            if (adObservable.hasObservers()) {
                adObservable.onError(IllegalStateException("Empty promoted storyboard"))
            }
            return
        }
        NativeAdHelper.applyStoryboardFields(storyboard, nativeCustomTemplateAd)
        publishPromotedItem(adHolder, storyboard, lineItemId, fsaUnitId, adObservable, pageWidthDp, pageHeightDp)
    }
}

private fun publishPromotedItem(adHolder: AdSlot, item: FeedItem, lineItemId: String?, fsaUnitId: String?,
                                adObservable: Subject<AdSlot>, pageWidthDp: Int, pageHeightDp: Int) {
    if (fsaUnitId != null) {
        item.dfp_unit_id = fsaUnitId
        item.dfp_ad_sizes = NativeAdHelper.getSupportedAdSizes(pageWidthDp, pageHeightDp, AdSlotConfig(), false)
    }
    adHolder.ad.item = item
    adHolder.ad.lineItemId = lineItemId
    NativeAdHelper.prepareAdHolder(adHolder)
    adObservable.onNext(adHolder)
    adObservable.onComplete()
}

/**
 * Passes a failure on to the ad request's subject while someone still waits for it.
 */
internal class ErrorForwarder(private val adObservable: Subject<AdSlot>) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        if (adObservable.hasObservers()) {
            adObservable.onError(error)
        }
    }
}

internal typealias ErrorDelegate = ErrorForwarder
