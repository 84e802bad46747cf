/*
 * Decides whether a video about to play gets a pre-roll ad and, if so, builds the IMA ad tag URI
 * for it. Foreground events, player ad events and video changes update shared singleton state that
 * tryToLoadAd reads when it chooses a reason. The choice is made at call time, but the Flint
 * request only runs when the returned Observable is subscribed. pendingFetch holds that request
 * until doFinally clears it, and while it is set new calls skip fetching. Results reach the caller
 * as a PrerollInfo carrying a reason and, when an ad is wanted, a tag URI.
 */
package flipboard.service

import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType

import ads.AdHelper

import app.ads2.CrashlyticsLogger
import app.ads3.buildBrandSafetyTargeting
import app.util.ActivityTracker
import app.util.isNotNullOrEmpty
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread

import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.util.AdTagUrlBuilder
import flipboard.util.FlipLog

import java.util.concurrent.TimeUnit

import rx.DisposableObserver
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable

object PrerollAdManager {
    private val log: FlipLog = FlipLog.create("preroll_video_ad_manager")

    /**
     * While false, the next tryToLoadAd that passes the earlier checks fetches an ad without
     * frequency cap or percentage roll. STARTED ad events set it; foregrounding and a video change
     * mid-ad clear it.
     */
    private var adStarted = false
    /**
     * Non-null while a Flint subscription is alive; tryToLoadAd answers pre_roll_fetch_in_progress
     * while it is set.
     */
    private var pendingFetch: Disposable? = null
    /**
     * Set on each STARTED event; the pacing check only reads it once adStarted is true, so the
     * initial 0 is not used for pacing.
     */
    private var lastAdTimeMillis: Long = 0L
    private var playingAdVideo = false
    private var listenersRegistered = false
    private val config get() = ConfigSettingStore.config

    fun subscribeToAppEvents() {
        // Guards against a second subscription to the activity events when this is called again.
        if (listenersRegistered) {
            return
        }
        ActivityTracker.getEvents()
            .doOnNext { appEvent ->
                when (appEvent) {
                    is ActivityTracker.ActivityEvent.Started -> {
                        log.d("app foregrounded")
                        // Each Started event resets the flag, so the first video after
                        // foregrounding takes the first_video branch.
                        adStarted = false
                    }
                    else -> Unit
                }
            }
            .subscribe()
        listenersRegistered = true
    }

    fun onAdEvent(event: AdEvent, playingAd: Boolean) {
        // Recorded on every event, AD_PROGRESS included, so onVideoChanged knows whether the
        // switch interrupted an ad.
        playingAdVideo = playingAd

        if (event.type != AdEventType.AD_PROGRESS) {
            log.d("ad event: ${event.type.name}")
            val adData = event.adData
            if (adData != null) {
                log.d("ad event log: $adData")
            }
        }

        // Only STARTED stamps the time used by the frequency cap and marks that an ad has run.
        if (event.type == AdEventType.STARTED) {
            lastAdTimeMillis = System.currentTimeMillis()
            adStarted = true
        }
    }

    fun onVideoChanged() {
        // Clearing adStarted here sends the next tryToLoadAd down the first_video branch,
        // bypassing pacing.
        if (playingAdVideo) {
            playingAdVideo = false
            adStarted = false
            log.d("video changed while playing ad, next video will have guaranteed ad")
        }
    }

    fun tryToLoadAd(section: Section, item: FeedItem): Observable<PrerollInfo> {
        // Whole seconds, truncated: last ad at 100000 ms and now 130500 ms gives 30.
        val secondsSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdTimeMillis)
        val prerollInfo: PrerollInfo
        var loadAd = false
        // The first matching branch wins. A fetch in progress blocks even a first video, and a
        // 20-second video against a 30-second minimum is skipped even when adStarted is false. A
        // duration of 0 or below passes the duration check.
        when {
            pendingFetch != null -> {
                log.d("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
                prerollInfo = PrerollInfo(PrerollReason.pre_roll_fetch_in_progress)
            }
            !AdHelper.isVersionAtLeast(config.prerollVideoMinAppVersion, false) -> {
                log.d("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.3.25 (requires ${config.prerollVideoMinAppVersion})")
                prerollInfo = PrerollInfo(PrerollReason.incompatible_app_version)
            }
            item.duration > 0 && item.duration < config.prerollVideoAdMinContentDuration -> {
                log.d("[tryToLoadAd] skip since video duration is under given threshold of ${config.prerollVideoAdMinContentDuration}")
                prerollInfo = PrerollInfo(PrerollReason.duration_threshold)
            }
            !adStarted -> {
                log.d("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
                prerollInfo = PrerollInfo(PrerollReason.first_video)
                loadAd = true
            }
            // With a minimum of 120 seconds and 30 elapsed, the result is frequency_cap and no
            // fetch.
            secondsSinceLastAd < config.prerollVideoAdPacingMinSecondsBetweenAds -> {
                log.d("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $secondsSinceLastAd (requires >= ${config.prerollVideoAdPacingMinSecondsBetweenAds})")
                prerollInfo = PrerollInfo(PrerollReason.frequency_cap)
            }
            else -> {
                // percentage roll deciding whether this video gets an ad
                val rand = (1..100).random()
                // The roll runs from 1 to 100 inclusive. At 25, rolls 1 to 25 load an ad, a 25%
                // chance; 0 never loads and 100 always does.
                if (rand > config.prerollVideoAdPacingPercentToCallAd) {
                    log.d("[tryToLoadAd] lucky! no ad! rolled a $rand (requires <= ${config.prerollVideoAdPacingPercentToCallAd} to load ad)")
                    prerollInfo = PrerollInfo(PrerollReason.dont_show_ad)
                } else {
                    log.d("[tryToLoadAd] fetching pre-roll video ad, rolled a $rand (requires <= ${config.prerollVideoAdPacingPercentToCallAd} to load ad)")
                    prerollInfo = PrerollInfo(PrerollReason.show_ad)
                    loadAd = true
                }
            }
        }

        // The reason is fixed above, but fetchPrerollAd runs per subscription, so each
        // subscription starts its own request.
        return Observable.create<PrerollInfo> { emitter: ObservableEmitter<PrerollInfo> ->
            fetchPrerollAd(loadAd, item, section, prerollInfo, emitter)
        }
    }

    private fun fetchPrerollAd(loadAd: Boolean, item: FeedItem, section: Section, prerollInfo: PrerollInfo, emitter: ObservableEmitter<PrerollInfo>) {
        if (loadAd) {
            // The same targeting feeds both the Flint params and the tag URI, on the success and
            // fallback paths alike.
            val brandSafetyTargeting = item.buildBrandSafetyTargeting(AppManager.instance.isBoxerBuild)
            // The Map plus adds or replaces the placement key in a new map passed as the request
            // params.
            pendingFetch = ApiClientManager.fetchFlintObject(section.remoteId,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    AppManager.instance.isBoxerBuild,
                    true,
                    AdHelper.buildAdParams(section.isRefreshable,
                            AppManager.instance.isBoxerBuild,
                            0,
                            true,
                            section.meta.adHints?.gamAdUnit,
                            brandSafetyTargeting) + ("placement" to "preroll"))
                    .observeOnMainThread()
                    .subscribeOnIoThread()
                    .doOnNext {
                        // An empty or null ads list becomes an error so it takes the GAM fallback
                        // in doOnError.
                        if (it.ads.isNotNullOrEmpty().not()) {
                            throw IllegalStateException("No ads in result object")
                        }
                    }
                    .map {
                        it.ads[0]
                    }
                    .doOnNext { ad ->
                        log.d("[tryToLoadAd] received a flint ad -- type: ${ad.ad_type}, subtype: ${ad.sub_type}")
                        // A null URI turns into failed_to_create_tag; otherwise the decision's
                        // PrerollInfo, first_video or show_ad, is reused with the URI set.
                        val tagUri = AdTagUrlBuilder.buildAdTagUri(section, item, ad, brandSafetyTargeting)
                        if (tagUri != null) {
                            log.d("[tryToLoadAd] IMA ad tag URI created successfully: $tagUri")
                            prerollInfo.adTagUri = tagUri
                            emitter.onNext(prerollInfo)
                        } else {
                            log.d("[tryToLoadAd] failed to create IMA ad tag URI")
                            emitter.onNext(PrerollInfo(PrerollReason.failed_to_create_tag))
                        }
                        emitter.onComplete()
                    }
                    .doOnError { throwable ->
                        log.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", throwable)
                        // Passing no Flint ad builds the URI from section, item and targeting
                        // alone.
                        val tagUri = AdTagUrlBuilder.buildAdTagUri(section, item, null, brandSafetyTargeting)
                        if (tagUri != null) {
                            log.d("[tryToLoadAd] fallback IMA ad tag URI created successfully: $tagUri")
                            prerollInfo.adTagUri = tagUri
                            emitter.onNext(prerollInfo)
                        } else {
                            log.d("[tryToLoadAd] failed to create fallback IMA ad tag URI")
                            emitter.onNext(PrerollInfo(PrerollReason.failed_to_create_tag))
                        }
                        emitter.onComplete()
                        // Reported after the caller has already received its fallback result.
                        CrashlyticsLogger.logException(throwable, "preroll_video_ad_manager: Flint request failed")
                    }
                    .doFinally {
                        // Runs on completion, error or dispose, letting the next tryToLoadAd fetch
                        // again.
                        clearPendingFetch()
                    }
                    .subscribeWith(DisposableObserver())
        } else {
            // No request is made, so the decision reason goes out with no tag URI.
            emitter.onNext(prerollInfo)
            emitter.onComplete()
        }
    }

    private fun clearPendingFetch() {
        pendingFetch = null
    }
}
