/*
 * Requests ads from the Google Mobile Ads SDK (native, custom-format and banner) and turns each
 * result into an AdSlot that is emitted through an RxJava observable. The public loaders create
 * one serialized PublishSubject per request, register one listener per enabled format on a single
 * AdLoader.Builder, and only then start the load. The first format callback to fire fills in the
 * slot's Ad and FeedItem, then calls onNext and onComplete on the subject. A request failure
 * either fails the subject or, when a flint ad was given, emits that ad instead. Callers get the
 * subject wrapped in a config-driven timeout. The sequential and redirect entry points chain these
 * requests with onErrorResumeNext and always end in a "no-ad" slot rather than an error.
 */
package app.ads2

import ads.AdHelper
import ads.BrandSafetyTargetingKeys
import app.ads.AdSlotConfig
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import app.util.isNotNullOrEmpty
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.observeOnIoThread
import app.util.subscribeOnIoThread
import flipboard.gui.section.item.AdItemView3
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.Image
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigHolder
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedAdManager
import flipboard.service.FeedAdManager.AdSlot
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ApiClientManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import rx.ObserverAdapter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import consent2.PrivacySettings

/**
 * Holds no state of its own. Each request's state lives in the AdSlot passed in and in the subject
 * created for that call, so concurrent requests for different slots do not share mutable data
 * here.
 */
object NativeAdHelper {

    /**
     * Registers the plain native format on the shared builder. The returned builder is the same
     * instance, so callers may ignore the result.
     */
    private fun addNativeAdLoader(loaderBuilder: AdLoader.Builder, adHolder: AdSlot, adObservable: Subject<AdSlot>): AdLoader.Builder {
        return loaderBuilder.forNativeAd { nativeAd ->
            onNativeAdLoaded(adHolder, adObservable, nativeAd)
        }
    }

    /**
     * Handles a loaded unified native ad by filling the slot's Ad and finishing the subject.
     * Because onComplete follows onNext, any later callback on the same subject is ignored by
     * RxJava.
     */
    private fun onNativeAdLoaded(adHolder: AdSlot, adObservable: Subject<AdSlot>, unifiedNativeAd: NativeAd) {
        // The check skips building the log string when logging is off, since the message reads
        // response info and media content.
        if (FeedAdManager.log.isEnabled) {
            val isVideo = unifiedNativeAd.mediaContent?.hasVideoContent() == true
            FeedAdManager.log.d("DFP unified request ${if (isVideo) "native video ad" else "native ad"} loaded from adapter: ${unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""}")
        }
        with(adHolder.ad) {
            // Falls back to an empty string when the SDK reports no response info or no adapter
            // name, so the field is never null.
            mediationAdapterClassName = unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
            item = buildNativeFeedItem(unifiedNativeAd, adHolder)
        }
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Builds a two-level item. The inner "native-adx" item carries the creative's text and image;
     * the outer "native-ad" item refers to it and is the one stored on the Ad. Both point back to
     * the same AdSlot.
     */
    private fun buildNativeFeedItem(unifiedNativeAd: NativeAd, adHolder: AdSlot): FeedItem {
        val originalItem = FeedItem().apply {
            // The inner id is derived from the SDK object's hashCode. For example, a hash of 12345
            // gives "synthetic-dfp-native-ad-12345", so it is unique only as far as hash codes
            // differ.
            id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
            type = "native-adx"
            dfpUnifiedNativeAd = unifiedNativeAd
            title = unifiedNativeAd.headline?.sanitize()
            strippedExcerptText = unifiedNativeAd.body?.sanitize()
            authorDisplayName = unifiedNativeAd.advertiser?.sanitize()
            callToActionText = unifiedNativeAd.callToAction?.sanitize()
            // Only the first image is used, and only when it has a URI. Without a drawable, the
            // width and height fall back to 0.
            unifiedNativeAd.images.firstOrNull()?.let { image ->
                image.uri?.let { uri ->
                    this.image = Image(null, null, uri.toString()).apply {
                        drawable = image.drawable
                        original_width = image.drawable?.intrinsicWidth ?: 0
                        original_height = image.drawable?.intrinsicHeight ?: 0
                    }
                }
            }
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            type = "native-ad"
            refersTo = originalItem
            // The outer id comes from the Ad record, not from the creative: an ad_id of 42 gives
            // "ad-42".
            id = "ad-${adHolder.ad.ad_id}"
            dfpUnifiedNativeAd = unifiedNativeAd
            this.adHolder = adHolder
        }
    }

    /**
     * Creates the essential FeedItem for a DFP [NativeCustomFormatAd] record.
     *
     * @param nativeCustomTemplateAd the [NativeCustomFormatAd] object
     *
     * @return a native-ad [FeedItem] wrapping a native-adx item with some of the properties set.
     */
    private fun buildCustomTemplateFeedItem(nativeCustomTemplateAd: NativeCustomFormatAd, adHolder: AdSlot): FeedItem {
        // Reads the unified template's assets by exact key ("headline", "body", "advertiser",
        // "call_to_action", "click_url", "brand_safety", "image", "logo"). An absent, blank or "_"
        // text asset becomes null through sanitize.
        val originalItem = FeedItem().apply {
            id = "synthetic-dfp-native-ad-" + nativeCustomTemplateAd.hashCode()
            type = "native-adx"
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            title = nativeCustomTemplateAd.getText("headline")?.toString()?.sanitize()
            strippedExcerptText = nativeCustomTemplateAd.getText("body")?.toString()?.sanitize()
            authorDisplayName = nativeCustomTemplateAd.getText("advertiser")?.toString()?.sanitize()
            callToActionText = nativeCustomTemplateAd.getText("call_to_action")?.toString()?.sanitize()
            sourceURL = nativeCustomTemplateAd.getText("click_url")?.toString()
            // Marks the item as a brand-safety ad only for the exact text "1"; any other value or
            // a missing asset gives false.
            isBrandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

            // Main ad image
            nativeCustomTemplateAd.getImage("image")?.let { image ->
                this.image = Image(null, null, image.uri.toString()).apply {
                    drawable = image.drawable
                    original_width = image.drawable?.intrinsicWidth ?: 0
                    original_height = image.drawable?.intrinsicHeight ?: 0
                }
            }

            // Advertiser logo
            nativeCustomTemplateAd.getImage("logo")?.let { logo ->
                authorImage = Image(null, null, logo.uri.toString()).apply {
                    drawable = logo.drawable
                }
            }
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            type = "native-ad"
            refersTo = originalItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.adHolder = adHolder
        }
    }

    /**
     * Creates an ad [FeedItem] that wraps the content [FeedItem] object.
     *
     * @param contentItem the content [FeedItem] object
     *
     * @return a wrapper ad [FeedItem]
     */
    private fun buildAdWrapperItem(contentItem: FeedItem, adHolder: AdSlot): FeedItem {
        // Don't show three dot icon on the ad card.
        contentItem.hideCaretIcon = true

        // Unlike the other builders, the wrapper reuses the content item's own id rather than an
        // "ad-" prefixed id. It copies only the custom template ad, not a unified native ad.
        return FeedItem().apply {
            type = "native-ad"
            refersTo = contentItem
            id = contentItem.id
            this.adHolder = adHolder
            dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd
        }
    }

    /**
     * Returns the banner ad sizes that fit the page and are enabled for this app version.
     */
    @JvmStatic
    fun getSupportedAdSizes(pageWidthDp: Int, pageHeightDp: Int, adQueryConfig: AdSlotConfig, fromBriefing: Boolean): List<DfpAdSize> {
        // Banner sizes are gated per size key ("300x250", "300x600", "360x470", "1x1") by a
        // minimum app version map. A separate map applies when the request comes from briefing
        // content.
        val setting = ConfigSettingStore.getConfig()
        val dfpMinAppVersionBanner = if (fromBriefing) {
            setting.dfpMinAppVersionBannerBriefing
        } else {
            setting.dfpMinAppVersionBanner
        }
        val sizes = ArrayList<DfpAdSize>()
        // The two 300-wide sizes need the page to be strictly larger in both dimensions. A 360x640
        // dp page gets 300x250 and 300x600, because 640 > 600. A page exactly 300 dp wide gets
        // neither.
        if (adQueryConfig.enable300x250Ads && pageWidthDp > 300 && pageHeightDp > 250
                && AdHelper.isVersionAtLeast(dfpMinAppVersionBanner["300x250"], fromBriefing)) {
            sizes.add(DfpAdSize(300, 250))
        }
        if (adQueryConfig.enable300x600Ads && pageWidthDp > 300 && pageHeightDp > 600
                && AdHelper.isVersionAtLeast(dfpMinAppVersionBanner["300x600"], fromBriefing)) {
            sizes.add(DfpAdSize(300, 600))
        }
        // This size uses >=, so a page of exactly 360x470 dp still qualifies.
        if (adQueryConfig.enable360x470Ads && pageWidthDp >= 360 && pageHeightDp >= 470
                && AdHelper.isVersionAtLeast(dfpMinAppVersionBanner["360x470"], fromBriefing)) {
            sizes.add(DfpAdSize(360, 470))
        }
        if (adQueryConfig.enableFullPageAds && AdHelper.isVersionAtLeast(dfpMinAppVersionBanner["1x1"], fromBriefing)) {
            // 1x1 marks the full-page format. It has no page-size check, only the config flag and
            // the version gate.
            sizes.add(DfpAdSize(1, 1))
        }
        // The list can be empty when nothing qualifies. loadDfpMraidBanner then fails at once
        // instead of requesting.
        return sizes
    }

    /**
     * Same two-level structure as buildCustomTemplateFeedItem, but for the legacy video banner
     * template. The asset keys use different spellings ("Headline", "Body", "Calltoaction",
     * "Logo"), and each key is read exactly as written.
     */
    private fun buildCustomTemplateItem(nativeCustomTemplateAd: NativeCustomFormatAd, adHolder: AdSlot): FeedItem {
        val originalItem = FeedItem().apply {
            id = "synthetic-dfp-native-ad-" + nativeCustomTemplateAd.hashCode()
            type = "native-adx"
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            title = nativeCustomTemplateAd.getText("Headline")?.toString()?.sanitize()
            strippedExcerptText = nativeCustomTemplateAd.getText("Body")?.toString()?.sanitize()
            authorDisplayName = nativeCustomTemplateAd.getText("advertiser")?.toString()?.sanitize()
            callToActionText = nativeCustomTemplateAd.getText("Calltoaction")?.toString()?.sanitize()
            sourceURL = nativeCustomTemplateAd.getText("click_url")?.toString()
            isBrandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

            // Main Ad image
            nativeCustomTemplateAd.getImage("image")?.let { image ->
                this.image = Image(null, null, image.uri.toString()).apply {
                    drawable = image.drawable
                    original_width = image.drawable?.intrinsicWidth ?: 0
                    original_height = image.drawable?.intrinsicHeight ?: 0
                }
            }

            // Advertiser logo
            nativeCustomTemplateAd.getImage("Logo")?.let { logo ->
                authorImage = Image(null, null, logo.uri.toString()).apply {
                    drawable = logo.drawable
                }
            }
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            type = "native-ad"
            refersTo = originalItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.adHolder = adHolder
        }
    }

    /**
     * Native ad options requesting custom video controls.
     */
    private fun buildNativeAdOptions(): NativeAdOptions {
        // Requests custom video controls for native video. No other native options are set.
        return NativeAdOptions.Builder().apply {
            setVideoOptions(VideoOptions.Builder().setCustomControlsRequested(true).build())
        }.build()
    }

    /**
     * Mutates and returns the given item, copying promoted-collection assets onto it. Text assets
     * read as "_" or blank become null, and isBrandSafetyAd is true only for "1".
     */
    internal fun applyPromotedCollectionFields(promotedCollection: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        //update fields that come from DFP PC native ad
        promotedCollection.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        promotedCollection.advertiserName = nativeCustomTemplateAd.getText("advertisername")?.toString()?.sanitize()
        promotedCollection.presentedBy = nativeCustomTemplateAd.getText("PresentedBy")?.toString()?.sanitize()
        promotedCollection.authorUsername = nativeCustomTemplateAd.getText("ProfileID")?.toString()?.sanitize()
        promotedCollection.isBrandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"
        // Keeps any existing render hints and replaces only headerImage. A new hints object is
        // created only when the item had none; without a logo asset the hints are left untouched.
        nativeCustomTemplateAd.getImage("logo")?.let { logo ->
            val hints = promotedCollection.groupRenderHints ?: FeedItemRenderHints()
            hints.headerImage = Image(null, null, logo.uri.toString())
            promotedCollection.groupRenderHints = hints
        }
        return promotedCollection
    }

    /**
     * Define the order of ad requests.
     */
    private fun buildAdObservable(ad: Ad?, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
                                  canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdSlotConfig = AdSlotConfig(),
                                  neighboringUrls: List<String>, section: Section? = null, useSectionUnitUId: Boolean = true,
                                  enableAmazonTam: Boolean = false, adPosition: Int = -1, flintWinAd: Ad? = null,
                                  brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdSlot> {
        // Cold pipeline: nothing is requested until subscription. The single dummy value hops to
        // an IO thread and then to the main thread, so AdRequestHandler runs on the main thread
        // once per subscription. This is what lets loadAdsSequentially build every observable up
        // front while only starting the next request after a failure.
        return Observable.just(0)
                .subscribeOnIoThread()
                .map { it }
                .observeOnMainThread()
                .flatMap(AdRequestHandler(ad, adPosition, flintWinAd, section, pageWidthDp, pageHeightDp,
                        adQueryConfig, fromBriefing, isScrolling, canPlaceVideoAd, brandSafetyTargetingKeys,
                        neighboringUrls, useSectionUnitUId, enableAmazonTam))
    }

    /**
     * Copies storyboard sponsorship assets onto the given item and returns that same instance.
     */
    internal fun applyStoryboardFields(storyboardItem: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        return storyboardItem.apply {
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            sponsoredBy = nativeCustomTemplateAd.getText("SponsorName")?.toString()?.sanitize()
            presentedBy = nativeCustomTemplateAd.getText("Presentedby")?.toString()?.sanitize()
            sponsorUrl = nativeCustomTemplateAd.getText("SponsorURL")?.toString()?.sanitize()
            // Each logo URI is assigned as read, so a missing "Logo" or "logolightmode" asset sets
            // the matching field to null.
            val logoDarkImage = nativeCustomTemplateAd.getImage("Logo")?.uri
            logoDarkImage.let {
                sponsoredItemLogoImageUrlDarkMode = logoDarkImage
            }
            val logoLightImage = nativeCustomTemplateAd.getImage("logolightmode")?.uri
            logoLightImage.let {
                sponsoredItemLogoImageUrlLightMode = logoLightImage
            }
            // Both flags are true only when the sanitized text is exactly "1"; a missing, blank or
            // "_" asset gives false.
            isSponsoredByBrand = nativeCustomTemplateAd.getText("Sponsored")?.toString()?.sanitize() == "1"
            sponsoredUrlClickout = nativeCustomTemplateAd.getText("Sponsorurlclickout")?.toString()?.sanitize() == "1"
        }
    }

    /**
     * Fetches a DFP banner ad.
     *
     * @param [section] the section object, null for section-less placements like covers
     * @param [fromBriefing] whether this request is being made from a briefing content
     * @param [supportedAdSizes] the ad sizes to request; the request fails when none are given
     * @return an observable of [AdSlot] to be consumed
     */
    @JvmStatic
    fun loadDfpMraidBanner(adHolder: AdSlot, section: Section?,
                           fromBriefing: Boolean, neighboringUrls: List<String>, supportedAdSizes: List<DfpAdSize>?,
                           targetingKeyValues: Map<String, Any>?): Observable<AdSlot> {
        // Banner-only path. It is used directly, and by loadDfpNativeAd when the app version is
        // below the native minimum.
        FeedAdManager.log.d("[ Loading DFP banner ad... ]")

        // When an override unit id is set, it replaces the slot's unit id unconditionally.
        // loadDfpNativeAd applies the same override only when canOverrideDfpUnitId is true.
        AdOverrideSettings.unitIdOverride.let {
            if (it != null) {
                adHolder.ad.item.dfp_unit_id = it
            }
        }

        FeedAdManager.log.d("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width}x${it.height}" }}")
        // Serialized so SDK callbacks and the error branch below can signal safely from different
        // threads. A PublishSubject replays a terminal event to late subscribers, so an error
        // emitted before the caller subscribes still reaches it.
        val bannerAdObservable = PublishSubject.create<AdSlot>().toSerialized()
        if (supportedAdSizes.isNotNullOrEmpty()) {
            // If ad sizes are given, create an AdManagerAdView and set its ad sizes and ad unit id
            val bannerAdView = AdManagerAdView(FlipboardManager.instance.appContext).apply {
                adHolder.ad.item.dfp_unit_id?.let {
                    adUnitId = it
                }
                supportedAdSizes?.map { AdSize(it.width, it.height) }?.toTypedArray()?.let {
                    setAdSizes(*it)
                }
            }

            // Start time for latency. Both listener outcomes add the elapsed time to the Ad's
            // loadingTime, so repeated loads for one Ad accumulate.
            val loadAdStartTime = System.currentTimeMillis()
            bannerAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val errorCode = adError.code
                    FeedAdManager.log.d("DFP banner ad failed to load ($errorCode)")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - loadAdStartTime
                    // The error is pushed only while someone is subscribed. Otherwise the timeout
                    // below still ends the stream.
                    if (bannerAdObservable.hasObservers()) {
                        bannerAdObservable.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                    }
                }

                override fun onAdLoaded() {
                    FeedAdManager.log.d("DFP banner ad loaded, ad size: ${bannerAdView.adSize}")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - loadAdStartTime
                    adHolder.ad.mediationAdapterClassName = bannerAdView.responseInfo?.mediationAdapterClassName ?: ""
                    // Records the size the SDK actually served, which may be any of the requested
                    // sizes. A missing size is stored as 0x0.
                    adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(bannerAdView.adSize?.width ?: 0, bannerAdView.adSize?.height ?: 0))
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.type = "mraid-adx"
                    // Wraps the loaded AdManagerAdView in an item view bound to the Ad's item. The
                    // view is created before prepareAdHolder, so the bind sees the item as it was
                    // before any wrapping.
                    adHolder.adView = AdItemView3(FlipboardManager.instance.appContext).apply {
                        this.fromBriefing = fromBriefing
                        this.publisherAdView = bannerAdView
                        bind(null, section, adHolder.ad.item)
                    }
                    // Links the item back to the slot before emitting, so consumers receive a
                    // fully prepared slot.
                    prepareAdHolder(adHolder)
                    bannerAdObservable.onNext(adHolder)
                    bannerAdObservable.onComplete()
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    // Click tracking runs only when the Ad has an item.
                    adHolder.ad.item?.run {
                        FeedAdManager.logAdClick(clickTrackingUrls, flintAd)
                    }
                }
            }

            // Begin loading the ad
            bannerAdView.loadAd(buildAdManagerRequest(null, neighboringUrls, targetingKeyValues))
        } else {
            // The supported ad sizes are not provided so the host device is too small for the supported ad sizes or this version is not supported
            val exception = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            // With no sizes there is nothing to request. The error is logged and placed on the
            // subject, and subscribers receive it immediately on subscription.
            CrashlyticsLogger.logException(exception)
            bannerAdObservable.onError(exception)

        }

        // The same config timeout used for native requests. If no event arrives within that many
        // seconds, a TimeoutException is emitted and logged below.
        val timeoutSeconds = ConfigSettingStore.getConfig().dfpMraidAdsTimeoutSeconds.toLong()
        return bannerAdObservable.timeout(timeoutSeconds, TimeUnit.SECONDS)
                .doOnError { t ->
                    if (t is TimeoutException) {
                        CrashlyticsLogger.logException(t, "DFP request timed out after $timeoutSeconds seconds")
                    }
                }
    }

    /**
     * Requests the first dfp_redirect ad in [ads], or a no-ad when there is none. The first ad of another
     * sub type is passed along as the flint ad. Falls back to a no-ad on error.
     */
    @JvmStatic
    @JvmName("loadFlintNativeAds")
    fun loadAdsWithRedirect(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
                            canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdSlotConfig,
                            neighboringUrls: List<String>, section: Section?, adPosition: Int,
                            brandSafetyTargetingKeys: BrandSafetyTargetingKeys?): Observable<AdSlot> {

        // Picks the first non-redirect ad as the flint backup and the first "dfp_redirect" ad as
        // the one to request. With ads [flint A, redirect B, flint C], B is requested and A is the
        // backup.
        val flintWinAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        val redirectAd = ads.firstOrNull { it.sub_type == "dfp_redirect" }
        // Without a redirect ad, a fresh Ad typed "no-ad" is passed to the request handler
        // instead.
        val adToUse = redirectAd ?: Ad().apply { ad_type = "no-ad" }
        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)

        return buildAdObservable(adToUse, pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd,
                isScrolling, adQueryConfig, neighboringUrls, section, enableAmazonTam = enableAmazonTam,
                adPosition = adPosition, flintWinAd = flintWinAd, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
                .onErrorReturn {
                    // On any error, the first element of ads is marked "no-ad" in place and
                    // wrapped in a new slot. The caller's Ad object is changed, and ads must be
                    // non-empty for this fallback.
                    ads.first().apply {
                        ad_type = "no-ad"
                    }.let { AdSlot(it) }
                }
                .observeOnComputation()
    }

    /**
     * Loads the given ads one after another, requesting the next ad only if the current one fails to load.
     */
    @JvmStatic
    @JvmName("loadNativeAds")
    fun loadAdsSequentially(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
                            canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdSlotConfig,
                            neighboringUrls: List<String>, section: Section? = null, adPosition: Int = -1,
                            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdSlot> {
        // The Amazon TAM setting is read once and shared by every request in the chain.
        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)
        // ads must hold at least one element, since ads[0] is read directly. Every request passes
        // useSectionUnitUId as true and no flint ad.
        var adsRequestPipeline = buildAdObservable(ads[0], pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd,
                isScrolling, adQueryConfig, neighboringUrls, section, true, enableAmazonTam, adPosition, null, brandSafetyTargetingKeys)
        // Builds a chain where each failure moves on to the next ad. For [A, B, C], this is
        // A.onErrorResumeNext{B}.onErrorResumeNext{C}. Since each observable is cold, B is
        // requested only if A fails.
        for (i in 1 until ads.size) {
            val next = buildAdObservable(ads[i], pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd,
                    isScrolling, adQueryConfig, neighboringUrls, section, true, enableAmazonTam, adPosition, null, brandSafetyTargetingKeys)
            // The lambda ignores the error, so every failure of any kind, including a timeout,
            // moves on to the next ad.
            adsRequestPipeline = adsRequestPipeline.onErrorResumeNext {
                next
            }
        }

        // Fall back to a no-ad
        return adsRequestPipeline.onErrorReturn {
            // When every ad fails, the first Ad is marked "no-ad" in place, so the stream always
            // ends with a slot instead of an error.
            ads.first().apply {
                ad_type = "no-ad"
            }.let { AdSlot(it) }
        }.observeOnComputation()
    }

    /**
     * Fetches a DFP native ad together with the enabled custom templates and banner formats.
     *
     * @param [section] the section object, null for section-less placements like covers
     * @param [fromBriefing] whether this request is being made from a briefing content
     * @param [pageWidthDp] the view pager's width in dp
     * @param [pageHeightDp] the view pager's height in dp
     * @param [supportedAdSizes] optionally indicates the sizes of ad this spot supports (used to make sure a banner ad will fit)
     * @param [targetingKeyValues] optional key values for client-side customization of the demanded ads
     * @param [enablePromotedCollection] whether to enable Promoted Collection ads
     * @param [flintWinAd] optional flint ad served when the DFP request fails
     * @param [canOverrideDfpUnitId] whether the override dfp unit id can affect this ad slot
     * @return an observable of [AdSlot] to be consumed
     */
    @JvmStatic
    fun loadDfpNativeAd(adHolder: AdSlot, section: Section?, fromBriefing: Boolean, pageWidthDp: Int,
                        pageHeightDp: Int, neighboringUrls: List<String>, supportedAdSizes: List<DfpAdSize>? = null,
                        targetingKeyValues: Map<String, Any>? = null, enablePromotedCollection: Boolean = false,
                        flintWinAd: Ad? = null, canOverrideDfpUnitId: Boolean = true): Observable<AdSlot> {
        // The config is read here for the native version gate. The format gates below read it
        // again through getConfig.
        val config = ConfigSettingStore.getConfig()

        // Native ads need a minimum app version; below it only a banner is requested
        val dfpMinAppVersion = if (fromBriefing) {
            config.dfpMinAppVersionNativeBriefing
        } else {
            config.dfpMinAppVersionNative
        }
        // Below the native minimum version, only a banner is requested, with the same sizes and
        // targeting.
        if (!AdHelper.isVersionAtLeast(dfpMinAppVersion, fromBriefing)) {
            // load MRAID ad instead
            return loadDfpMraidBanner(adHolder, section, fromBriefing, neighboringUrls, supportedAdSizes, targetingKeyValues)
        }

        FeedAdManager.log.d("[ Loading DFP ad using native + banner unified request ... ]")
        // One subject shared by every format listener registered below. Whichever format loads
        // first completes it.
        val adObservable = PublishSubject.create<AdSlot>().toSerialized()

        // Override the ad unit id when allowed and an override is set.
        if (canOverrideDfpUnitId) {
            // The override, when present, replaces the slot's unit id before the loader is built,
            // so the request goes to the override unit.
            AdOverrideSettings.unitIdOverride?.run {
                adHolder.ad.item.dfp_unit_id = this
            }
        }

        FeedAdManager.log.d("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString {
            if (it.width == 1 && it.height == 1) {
                "${it.width}x${it.height}(fullscreen)"
            } else {
                "${it.width}x${it.height}"
            }
        }}")

        // Request native ad
        val adLoaderBuilder = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.item.dfp_unit_id!!).apply {
            withNativeAdOptions(buildNativeAdOptions())
            addNativeAdLoader(this, adHolder, adObservable)
        }

        // Request native custom template ad when it's enabled
        val dfpMinAppVersionNativeCustomTemplate =
                if (fromBriefing) ConfigSettingStore.getConfig().dfpMinAppVersionNativeCustomTemplateBriefing
                else ConfigSettingStore.getConfig().dfpMinAppVersionNativeCustomTemplate
        if (AdHelper.isVersionAtLeast(dfpMinAppVersionNativeCustomTemplate, fromBriefing)) {
            addUnifiedTemplateLoader(adLoaderBuilder, adHolder, adObservable)
        }

        // Request legacy video custom template
        val dfpMinAppVersionLegacyVideoCustomTemplate =
                if (fromBriefing) ConfigSettingStore.getConfig().dfpMinAppVersionLegacyVideoCustomTemplateBriefing
                else ConfigSettingStore.getConfig().dfpMinAppVersionLegacyVideoCustomTemplate
        if (AdHelper.isVersionAtLeast(dfpMinAppVersionLegacyVideoCustomTemplate, fromBriefing)) {
            addBannerTemplateLoader(adLoaderBuilder, adHolder, adObservable)
        }

        // Request Storyboard custom template
        val dfpMinAppVersionPromotedStoryboardCustomTemplate =
                ConfigSettingStore.getConfig().dfpMinAppVersionPromotedStoryboardCustomTemplate
        // This gate passes false instead of fromBriefing, so the storyboard version check does not
        // use the briefing flag.
        if (AdHelper.isVersionAtLeast(dfpMinAppVersionPromotedStoryboardCustomTemplate, false)) {
            addPromotedStoryboardLoader(adLoaderBuilder, adHolder, adObservable, pageWidthDp, pageHeightDp)
        }

        // Request Promoted Collection custom template
        val dfpMinAppVersionPromotedCollectionCustomTemplate =
                ConfigSettingStore.getConfig().dfpMinAppVersionPromotedCollectionCustomTemplate
        // Promoted collections need both the caller's opt-in and the version gate.
        if (enablePromotedCollection && AdHelper.isVersionAtLeast(dfpMinAppVersionPromotedCollectionCustomTemplate, fromBriefing)) {
            addPromotedCollectionLoader(adLoaderBuilder, adHolder, adObservable, pageWidthDp, pageHeightDp)
        }

        // Request FSA custom template
        val dfpMinAppVersionFSACustomTemplate = ConfigSettingStore.getConfig().dfpMinAppVersionFSACustomTemplate
        // The full-page custom template is registered only when the requested sizes include 1x1,
        // the full-page marker.
        if (supportedAdSizes != null && supportedAdSizes.any { it.width == 1 && it.height == 1 }
                && AdHelper.isVersionAtLeast(dfpMinAppVersionFSACustomTemplate, fromBriefing)) {
            addFsaTemplateLoader(adLoaderBuilder, adHolder, adObservable)
        }

        if (flintWinAd != null) {
            // With a flint ad, a header-bidding template is registered. If that template wins, the
            // flint ad is served instead of the slot's own Ad.
            addHeaderBiddingLoader(adLoaderBuilder, adObservable, flintWinAd)
        }

        // Request native + banner unified ads
        if (supportedAdSizes != null) {
            // Banner sizes share the same request as the native formats. A null list means no
            // banner is requested.
            addAdManagerBannerLoader(adLoaderBuilder, supportedAdSizes, adHolder, section, adObservable, fromBriefing)
        }

        // Finish DFP request build
        val loadAdStartTime = System.currentTimeMillis()
        // The listener covers the request as a whole, not a single format. Its callbacks handle
        // latency, failure and clicks, while the per-format listeners emit the loaded slot.
        adLoaderBuilder.withAdListener(object : AdListener() {
            /**
             * Called when an ad is loaded successfully, collect latency.
             */
            override fun onAdLoaded() {
                val loadingTime = System.currentTimeMillis() - loadAdStartTime
                // On success, the latency is added to the slot's Ad. When a flint ad exists, it
                // also gets the latency and becomes the slot's backupAd.
                adHolder.ad.loadingTime += loadingTime
                flintWinAd?.run {
                    this.loadingTime += loadingTime
                    adHolder.backupAd = this
                }
            }

            /**
             * Called when the ad request fails to load; serves the flint ad when there is one.
             */
            override fun onAdFailedToLoad(error: LoadAdError) {
                val errorCode = error.code
                FeedAdManager.log.d("DFP ad request failed to load, error code ($errorCode)")
                adHolder.ad.loadingTime += System.currentTimeMillis() - loadAdStartTime

                // A failure is acted on only while someone is subscribed. Otherwise the timeout
                // ends the stream.
                if (adObservable.hasObservers()) {
                    if (flintWinAd != null) {
                        FeedAdManager.log.d("We serve Flint ad instead")
                        AdSlot(flintWinAd).let {
                            prepareAdHolder(it)
                            // Code 3 is the SDK's no-fill code. The flint ad records the reason
                            // with its floor value: an flcpm of 1.5 gives "GAM_nofill_1.5".
                            if (errorCode == 3) {
                                flintWinAd.impressionReason = "GAM_nofill_${flintWinAd.flcpm}"
                            }
                            // The fallback emits a new slot built around the flint ad, not the
                            // caller's adHolder.
                            adObservable.onNext(it)
                            adObservable.onComplete()
                        }
                    } else if (adObservable.hasObservers()) {
                        adObservable.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                    }
                }
            }

            override fun onAdImpression() {}
            override fun onAdOpened() {
                adHolder.ad.apply {
                    FeedAdManager.logAdClick(click_tracking_urls, this)
                }
            }
        }).build()
        // The request starts only after every loader and the listener are registered, so no
        // format's callback can be missed. The targeting map and neighboring URLs go into the
        // request; no content URL is sent.
        adLoaderBuilder.build().loadAd(buildAdManagerRequest(null, neighboringUrls, targetingKeyValues))

        val timeoutSeconds = ConfigSettingStore.getConfig().dfpMraidAdsTimeoutSeconds.toLong()
        // The timeout starts at subscription. A slow load past the config value fails the stream,
        // and the sequential loader treats that as a reason to try the next ad.
        return adObservable.timeout(timeoutSeconds, TimeUnit.SECONDS)
                .doOnError { t ->
                if (t is TimeoutException) {
                    CrashlyticsLogger.logException(t, "DFP request timed out after $timeoutSeconds seconds")
                }
            }
    }

    private fun addUnifiedTemplateLoader(loaderBuilder: AdLoader.Builder, adHolder: AdSlot, adObservable: Subject<AdSlot>): AdLoader.Builder {
        // Registers the unified custom template under its template id. The click handler only logs
        // the asset label.
        return loaderBuilder.forCustomFormatAd("11778778", { nativeCustomTemplateAd: NativeCustomFormatAd ->
            onUnifiedTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String ->
            logUnifiedTemplateClick(nativeCustomTemplateAd, clickLabel)
        })
    }

    private fun onUnifiedTemplateLoaded(adHolder: AdSlot, adObservable: Subject<AdSlot>, nativeCustomTemplateAd: NativeCustomFormatAd) {
        FeedAdManager.log.d("DFP unified request custom template ad loaded")
        // The line item id comes from the creative's "LineItemID" asset and is stored on the Ad
        // alongside the rebuilt item.
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.sanitize()
        adHolder.ad.apply {
            item = buildCustomTemplateFeedItem(nativeCustomTemplateAd, adHolder)
            this.lineItemId = lineItemId
        }
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun logUnifiedTemplateClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        FeedAdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    private fun addPromotedCollectionLoader(loaderBuilder: AdLoader.Builder, adHolder: AdSlot, adObservable: Subject<AdSlot>, pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {
        return loaderBuilder.forCustomFormatAd("11863184", { nativeCustomTemplateAd: NativeCustomFormatAd ->
            onPromotedCollectionLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String ->
            logPromotedCollectionClick(nativeCustomTemplateAd, clickLabel)
        })
    }

    private fun onPromotedCollectionLoaded(adObservable: Subject<AdSlot>, adHolder: AdSlot, pageWidthDp: Int, pageHeightDp: Int, nativeCustomTemplateAd: NativeCustomFormatAd) {
        FeedAdManager.log.d("DFP promoted collection ad loaded")
        // The promoted-collection template reads "FSAUnitID", while the storyboard template below
        // reads "FSAUnitsID". Each key is read exactly as written.
        val fsaUnitIDText = nativeCustomTemplateAd.getText("FSAUnitID")?.toString()?.sanitize()
        val collectionText = nativeCustomTemplateAd.getText("collection")?.toString()?.sanitize()
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.sanitize()
        val filter = nativeCustomTemplateAd.getText("Filter")?.toString()?.sanitize()
        val lang = nativeCustomTemplateAd.getText("Lang")?.toString()?.sanitize()
        FeedAdManager.log.d("Promoted Collection data: $collectionText [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
        // A missing (or blank or "_") collection text fails the shared subject at once, so no
        // further format or fallback is emitted for this request.
        if (collectionText == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            // The collection is fetched on an IO thread. adObservable is passed to the success
            // handler and the error callback, so this method emits nothing itself on this branch.
            // The subscription is not kept or disposed here.
            ApiClientManager.fetchAdsV2(collectionText, lineItemId, filter, lang)
                    .subscribeOnIoThread().observeOnIoThread()
                    .doOnNext(PromotedCollectionHandler(adHolder, nativeCustomTemplateAd, lineItemId, fsaUnitIDText, adObservable, pageWidthDp, pageHeightDp))
                    .doOnError(ErrorForwarder(adObservable))
                    .subscribe(ObserverAdapter())
        }
    }

    private fun logPromotedCollectionClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        FeedAdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    private fun addPromotedStoryboardLoader(loaderBuilder: AdLoader.Builder, adHolder: AdSlot, adObservable: Subject<AdSlot>, pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {
        return loaderBuilder.forCustomFormatAd("11917292", { nativeCustomTemplateAd: NativeCustomFormatAd ->
            onPromotedStoryboardLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String ->
            logPromotedStoryboardClick(nativeCustomTemplateAd, clickLabel)
        })
    }

    private fun onPromotedStoryboardLoaded(adObservable: Subject<AdSlot>, adHolder: AdSlot, pageWidthDp: Int, pageHeightDp: Int, nativeCustomTemplateAd: NativeCustomFormatAd) {
        FeedAdManager.log.d("DFP promoted storyboard ad loaded")
        val fsaUnitIDText = nativeCustomTemplateAd.getText("FSAUnitsID")?.toString()?.sanitize()
        val storyboardIDText = nativeCustomTemplateAd.getText("StoryBoard")?.toString()?.sanitize()
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.sanitize()
        val filter = nativeCustomTemplateAd.getText("Filter")?.toString()?.sanitize()
        val lang = nativeCustomTemplateAd.getText("Lang")?.toString()?.sanitize()
        FeedAdManager.log.d("Promoted storyboard data: $storyboardIDText [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
        // Because sanitize already turns blank text into null, both checks reject the same inputs.
        // In either case the request fails with an IllegalStateException.
        if (storyboardIDText == null || storyboardIDText.isBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            // Same flow as the promoted collection, with an extra argument of 1 passed to the
            // fetch. A different handler pair receives the results.
            ApiClientManager.fetchAdsV2(storyboardIDText, lineItemId, filter, lang, 1)
                    .subscribeOnIoThread().observeOnIoThread()
                    .doOnNext(PromotedStoryboardHandler(adHolder, nativeCustomTemplateAd, lineItemId, fsaUnitIDText, adObservable, pageWidthDp, pageHeightDp))
                    .doOnError(ErrorDelegate(adObservable))
                    .subscribe(ObserverAdapter())
        }
    }

    private fun logPromotedStoryboardClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        FeedAdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    private fun addFsaTemplateLoader(loaderBuilder: AdLoader.Builder, adHolder: AdSlot, adObservable: Subject<AdSlot>): AdLoader.Builder {
        return loaderBuilder.forCustomFormatAd("11865507", { nativeCustomTemplateAd: NativeCustomFormatAd ->
            onFsaTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String ->
            logFsaTemplateClick(nativeCustomTemplateAd, clickLabel)
        })
    }

    private fun onFsaTemplateLoaded(adHolder: AdSlot, adObservable: Subject<AdSlot>, nativeCustomTemplateAd: NativeCustomFormatAd) {
        FeedAdManager.log.d("DFP unified request FSA custom template ad loaded")
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.sanitize()
        val celtraTag = nativeCustomTemplateAd.getText("CeltraTag")?.toString()

        // The full-page template turns the existing Ad into a standard "mraid" item sized 1x1. Its
        // script comes from the template's script text asset rather than a rebuilt FeedItem.
        adHolder.ad.run {
            ad_type = "standard"
            this.lineItemId = lineItemId
            item.run {
                dfpNativeCustomTemplateAd = nativeCustomTemplateAd
                script = celtraTag
                isBrandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"
                type = "mraid"
                size = DfpAdSize(1, 1)
            }
        }

        // Prepared before emitting, so the item is linked to the slot when consumers see it.
        prepareAdHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun logFsaTemplateClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        FeedAdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    private fun addHeaderBiddingLoader(loaderBuilder: AdLoader.Builder, adObservable: Subject<AdSlot>, flintWinAd: Ad): AdLoader.Builder {
        return loaderBuilder.forCustomFormatAd("11863818", { nativeCustomTemplateAd: NativeCustomFormatAd ->
            onHeaderBiddingLoaded(flintWinAd, adObservable, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String ->
            logHeaderBiddingClick(nativeCustomTemplateAd, clickLabel)
        })
    }

    /**
     * Attaches the winning template to the flint ad's item and emits a new slot around the flint
     * ad. The caller's adHolder is not emitted.
     */
    private fun onHeaderBiddingLoaded(flintWinAd: Ad, adObservable: Subject<AdSlot>, nativeCustomTemplateAd: NativeCustomFormatAd) {
        FeedAdManager.log.d("DFP unified request header bidding ad loaded ${nativeCustomTemplateAd.getText("Hide")}")
        flintWinAd.item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        AdSlot(flintWinAd).apply {
            prepareAdHolder(this)
            adObservable.onNext(this)
            adObservable.onComplete()
        }
    }

    private fun logHeaderBiddingClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        FeedAdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    private fun addBannerTemplateLoader(loaderBuilder: AdLoader.Builder, adHolder: AdSlot, adObservable: Subject<AdSlot>): AdLoader.Builder {
        return loaderBuilder.forCustomFormatAd("12231345", { nativeCustomTemplateAd: NativeCustomFormatAd ->
            onBannerTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String ->
            logCustomTemplateClick(nativeCustomTemplateAd, clickLabel)
        })
    }

    private fun logCustomTemplateClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        FeedAdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Same flow as onUnifiedTemplateLoaded, but the item is built with the legacy template's asset
     * keys.
     */
    private fun onBannerTemplateLoaded(adHolder: AdSlot, adObservable: Subject<AdSlot>, nativeCustomTemplateAd: NativeCustomFormatAd) {
        FeedAdManager.log.d("DFP unified request custom template ad loaded")
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.sanitize()
        adHolder.ad.apply {
            item = buildCustomTemplateItem(nativeCustomTemplateAd, adHolder)
            this.lineItemId = lineItemId
        }
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Sets all the ad units to supported banner sizes and pushes a listener to handle the loaded ad.
     *
     * @param loaderBuilder the [AdLoader.Builder], which is responsible for requesting multiple ad formats in a single request
     */
    private fun addAdManagerBannerLoader(loaderBuilder: AdLoader.Builder, supportedAdSizes: List<DfpAdSize>,
                                         adHolder: AdSlot, section: Section?,
                                         adObservable: Subject<AdSlot>, fromBriefing: Boolean): AdLoader.Builder {
        // The banner listener marks the Ad as a standard "mraid-adx" ad and records the size
        // actually served (0x0 when unknown). It then wraps the view, prepares the slot and
        // completes the shared subject.
        loaderBuilder.forAdManagerAdView(OnAdManagerAdViewLoadedListener {
            FeedAdManager.log.d("DFP unified request banner ad loaded")
            with(adHolder.ad) {
                mediationAdapterClassName = it.responseInfo?.mediationAdapterClassName ?: ""
                ad_type = "standard"
                item.type = "mraid-adx"
                item.dfp_ad_sizes = listOf(DfpAdSize(it.adSize?.width ?: 0, it.adSize?.height ?: 0))
            }
            adHolder.adView = AdItemView3(FlipboardManager.instance.appContext).apply {
                this.fromBriefing = fromBriefing
                this.publisherAdView = it
                bind(null, section, adHolder.ad.item)
            }
            prepareAdHolder(adHolder)
            adObservable.onNext(adHolder)
            adObservable.onComplete()
        }, *supportedAdSizes.map {
            // Each configured size becomes an SDK AdSize. A 1x1 entry is passed through like any
            // other size.
            AdSize(it.width, it.height)
        }.toTypedArray())
        return loaderBuilder.withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
    }

    /**
     * Builds the Ad Manager request used by both the banner and native paths. A null map is
     * treated as empty, so no targeting is added.
     */
    fun buildAdManagerRequest(contentUrl: String?,
                              neighboringContentUrls: List<String>?,
                              targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        val adRequestBuilder = AdManagerAdRequest.Builder()

        val keyValues: Map<String, Any> = targetingKeyValues ?: emptyMap()
        keyValues.forEach { (key, value) ->
            if (value is Collection<*>) {
                // Collection values become a list of strings: a value of listOf(1, 2) is sent as
                // ["1", "2"]. Every other value is sent as its toString.
                adRequestBuilder.addCustomTargeting(key, value.map { "$it" })
            } else {
                adRequestBuilder.addCustomTargeting(key, value.toString())
            }
        }

        (keyValues["udid"] as? String)?.let {
            // A "udid" string value is sent twice: as custom targeting in the loop above and as
            // the publisher-provided id. A non-string "udid" is only sent as targeting.
            adRequestBuilder.setPublisherProvidedId(it)
        }

        FeedAdManager.log.d("DFP request info: Targeting key/values: ${keyValues.entries.joinToString {
            "${it.key}:${it.value}"
        }}")

        // set the DFP request content URL if present
        FeedAdManager.log.debug("[GAM Request] Content URL: $contentUrl")
        // The content URL and neighboring URLs are set only when non-null.
        contentUrl?.let {
            adRequestBuilder.setContentUrl(it)
        }

        // set the DFP request neighboring content URLs if present
        FeedAdManager.log.debug("[GAM Request] Neighboring content URLs: ${neighboringContentUrls?.joinToString(", ")}")
        neighboringContentUrls?.let {
            adRequestBuilder.setNeighboringContentUrls(it)
        }

        return adRequestBuilder.build()
    }

    private fun isAmazonTamEnabled(fromBriefing: Boolean): Boolean {
        // The config stores disable flags, so TAM is on unless the matching flag (briefing or
        // regular) is set.
        return if (fromBriefing) {
            !ConfigHolder.get().disableAmazonTAMBriefing
        } else {
            !ConfigHolder.get().disableAmazonTAM
        }
    }

    /**
     * Fetches a DFP ad for the given DFP ad unit ID and the page size in which it will appear.
     *
     * @param section the section object, null for section-less placements like covers
     * @param dfpUnitId the DFP unit ID. It can be an adunit ID, or the dfp_redirect ad's metadata.
     * @param pageWidthDp the view pager's width in dp
     * @param pageHeightDp the view pager's height in dp
     * @return an observable of [AdSlot] to be consumed
     */
    fun loadDfpRedirectAd(section: Section?, dfpUnitId: String,
                          pageWidthDp: Int, pageHeightDp: Int): Observable<AdSlot> {
        // Builds a synthetic redirect Ad holding the given unit id. It then reuses
        // buildAdObservable with fixed options: not briefing, video allowed, not scrolling, no
        // neighboring URLs, no TAM, useSectionUnitUId false, and no fallback.
        return Ad().apply {
            ad_type = "native"
            sub_type = "dfp_redirect"
            item = FeedItem("dfp-redirect")
            item.dfp_unit_id = dfpUnitId
        }.let {
            buildAdObservable(it, pageWidthDp, pageHeightDp, false, true, false,
                    neighboringUrls = emptyList(), section = section, useSectionUnitUId = false,
                    enableAmazonTam = false, adPosition = -1)
        }
    }

    /**
     * Builds a new observable that emits the DFP targeting key-values map from an Amazon bid.
     *
     * @return the new observable
     */
    @JvmStatic
    fun createAmazonBidObservable(): Observable<Map<String, Any?>> {
        // Cold: each subscription issues its own bid request. The emitter is handed to the
        // callback, which is responsible for emitting.
        return Observable.create<Map<String, Any?>> {
            requestAmazonBid(it)
        }
    }

    /**
     * Requests an Amazon bid to be consumed by the DFP ad request.
     *
     * @param emitter the emitter of the bid observable
     */
    private fun requestAmazonBid(emitter: ObservableEmitter<Map<String, Any?>>) {
        // Do DTBAdRequest to the DTB servers
        DTBAdRequest()
                .apply {
                    // The privacy string is added as custom targeting only when one is available.
                    PrivacySettings.getUsPrivacyString()?.let {
                        putCustomTarget("us_privacy", it)
                    }
                    // Requests a single 300x250 slot. The slot id is chosen by build flavor.
                    setSizes(
                            DTBAdSize(300, 250, if (FlipboardManager.instance.isBoxerBuild) "<AMAZON_TAM_SLOT_UUID_BOXER>" else "<AMAZON_TAM_SLOT_UUID>")
                    )
                }
                .loadAd(AmazonTamCallback(emitter))
    }

    /**
     * Links the slot's item, and each child of a group item, back to the slot. A standalone item
     * that is not video, MRAID or MRAID-adx is replaced on the Ad by a "native-ad" wrapper
     * pointing at it. An Ad with no item is left untouched.
     */
    internal fun prepareAdHolder(adHolder: AdSlot) {
        adHolder.ad.item?.run {
            this.adHolder = adHolder
            if (isGroup) {
                this.items?.forEach {
                    it.adHolder = adHolder
                }
            } else {
                // Wrap a standalone ad item into a native-ad wrapper item
                if (!isVideoAd && !isMraidAd && !isMraidAdx) {
                    adHolder.ad.item = buildAdWrapperItem(this, adHolder)
                }
            }
        }
    }

    /**
     * Maps "_" and blank strings (including whitespace-only strings such as "  ") to null and
     * returns any other string unchanged, so a placeholder asset reads as absent.
     */
    private fun String.sanitize(): String? {
        return if (this == "_" || this.isBlank()) {
            null
        } else {
            this
        }
    }
}
