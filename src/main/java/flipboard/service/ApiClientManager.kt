/*
 * Builds and serves the Retrofit clients for the feed (Flint) server, a fixed ad host and
 * brand-safety URLs, all derived from the app network manager's base OkHttp builder. The main
 * client adds device, advertising-ID, user and version query parameters and records each URL. The
 * briefing client takes user identity from userIdProvider and appVersionProvider instead. The ad
 * client adds no interceptors. fetchFlintObject turns each id from FlintRepository.requestQueue
 * into one feed query and passes every result to FlintAdLogger, while fetchBrandSafetyKeys runs a
 * blocking, disk-cached call on the IO thread.
 */
package flipboard.service

import android.content.Context
import android.os.Build
import android.util.Log
import app.ads2.LocationHelper
import app.ads2.SnackbarHelper
import app.ads2.VideoSourceResolver
import app.experiments.ExperimentsManager
import app.util.AgentInfoHolder
import app.util.nullIfBlank
import app.util.subscribeOnIoThread
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.FlipLog
import ads.AdHelper
import consent2.PrivacySettings
import serialization.BinaryDecoder
import serialization.FlintDebugFormatter
import retrofit2.Retrofit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import flint.FlintRepository
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object ApiClientManager {

    /**
     * Read by BriefingAuthInterceptor on every briefing request; while this field is null no
     * user_id parameter is added to those requests.
     */
    var userIdProvider: (() -> String)? = null
    var appVersionProvider: (() -> String)? = null
    /**
     * When set and returning non-null, fetchFlintObject returns its observable instead of querying
     * the server.
     */
    private var briefingFlintProvider: (() -> Observable<FlintObject>)? = null
    /**
     * Receives root section and section before a fetch, but only when pageInsertionCounter is also
     * non-null.
     */
    private var flintRequestCallback: ((String, String) -> Observable<FlintObject>)? = null

    /** Built once per app (its network manager and ad server setting): the test host runs one app after another in one process. */
    private val apiServices = java.util.Collections.synchronizedMap(java.util.WeakHashMap<Any, FlintApi>())
    /**
     * One client per app instance, created on first use; weak keys let a replaced instance and its
     * client be collected. Interceptors run in the order added, so the tracking interceptor
     * records the URL after both parameter interceptors have extended it.
     */
    private val apiService: FlintApi get() = apiServices.getOrPut(FlipboardApp.instance) {
        val clientBuilder = FlipboardApp.instance.networkManager.clientBuilder.newBuilder()

        clientBuilder.interceptors().run {
            add(headerInterceptor)
            add(appInfoInterceptor)
            add(networkTrackingInterceptor)
        }

        createRetrofitBuilder(clientBuilder.build())
                .build()
                .create(FlintApi::class.java)
    }

    /**
     * Written only while holding the lock on ApiClientManager; once non-null it is never looked up
     * again.
     */
    @Volatile
    private var advertisingId: String? = null
    private var limitAdTracking: Boolean = false
    /**
     * After three failed lookups HeaderInterceptor stops trying, and requests go out without
     * advertising parameters.
     */
    private var advertisingIdFailures = 0

    private val headerInterceptor = HeaderInterceptor()

    private val appInfoInterceptor by lazy {
        AppInfoInterceptor()
    }

    private val networkTrackingInterceptor = NetworkTrackingInterceptor()

    private val briefingAuthInterceptor by lazy {
        BriefingAuthInterceptor()
    }

    /**
     * Same chain as apiService except user parameters, but built once per process by lazy rather
     * than per app instance.
     */
    private val briefingApi: FlintApi by lazy {
        val clientBuilder = FlipboardApp.instance.networkManager.clientBuilder.newBuilder()

        clientBuilder.interceptors().run {
            add(headerInterceptor)
            add(briefingAuthInterceptor)
            add(networkTrackingInterceptor)
        }

        createRetrofitBuilder(clientBuilder.build())
                .build()
                .create(FlintApi::class.java)
    }

    /**
     * No interceptors are added, so ad requests carry none of the locale, device, user or tracking
     * behaviour of the Flint clients.
     */
    private val adApi: FlintApi by lazy {
        val clientBuilder = FlipboardApp.instance.networkManager.clientBuilder.newBuilder()

        createRetrofitBuilder(clientBuilder.build(), "https://adapi.newsreader.example/")
                .build()
                .create(FlintApi::class.java)
    }

    private fun getApi(useBriefingToken: Boolean): FlintApi = if (useBriefingToken) briefingApi else apiService

    /**
     * A 10 MB disk cache in a private app directory, used only for brand-safety lookups.
     */
    private val brandSafetyClient by lazy {
        val clientBuilder = FlipboardApp.instance.networkManager.clientBuilder.newBuilder()

        val brandSafetyCacheDir = FlipboardApp.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE)
        clientBuilder.cache(Cache(brandSafetyCacheDir, 10L * 1024 * 1024 /* 10 mb */))

        clientBuilder.build()
    }

    @JvmStatic
    fun fetchFlintMetric(
            metric: String,
            duration: Long,
            timestamp: Long,
            uniquesDisplayedCount: Int?,
            engagementCount: Int?,
            expandMode: Int?,
            fromBriefing: Boolean
    ): Observable<FlintObject> {
        // fromBriefing selects the briefing client; the current experiment list is attached to
        // every metric.
        return getApi(fromBriefing).postMetric(metric, duration, timestamp, uniquesDisplayedCount, engagementCount, expandMode, ExperimentsManager.experimentList)
    }

    @JvmStatic
    fun fetchFlintObject(
            sectionId: String, pageCount: Int, rootSection: String?,
            section: String?, pageInsertionCounter: Long?, itemsPerPage: Int?,
            groupId: String?, shouldTouchSection: Boolean?, useBriefingToken: Boolean,
            isFirstPage: Boolean, queryParamMap: Map<String, Any>?, includeBrandSafety: Boolean = true,
            referrerAuthorSourceId: String? = null
    ): Observable<FlintObject> {
        // The callback is not given pageInsertionCounter; that value only gates the call.
        if (rootSection != null && section != null && pageInsertionCounter != null)
            flintRequestCallback?.invoke(rootSection, section)

        // This short-circuit skips the request queue and the ad logging below.
        briefingFlintProvider?.invoke()?.let {
            return it
        }

        // Brand safety is sent as null, not "never", only when tracking is allowed and
        // includeBrandSafety is true. A blank envelope id sends null selmeMexIdentifiers;
        // otherwise the id is prefixed with the fixed domain and a comma.
        return FlintRepository.requestQueue.flatMapSingle { envelopeId ->
            getApi(useBriefingToken).queryFeed(
                sectionId,
                pageCount,
                FlintOverrides.getAdOverride(),
                FlintOverrides.getOrderOverride(),
                rootSection,
                section,
                pageInsertionCounter,
                itemsPerPage,
                FlipboardApp.instance.networkManager.sessionId,
                groupId,
                shouldTouchSection,
                if (VideoSourceResolver.isTrackingAllowed() && includeBrandSafety) null else "never",
                experimentList = ExperimentsManager.experimentList,
                isFirstPage = isFirstPage,
                privacyKey = PrivacySettings.getPrivacyKey(),
                referrerAuthorSourceId = referrerAuthorSourceId,
                privacyRegion = PrivacySettings.getPrivacyRegion(),
                queryParamMap = queryParamMap?.let { AdHelper.toQueryString(it) },
                latitude = LocationHelper.getLastLocation()?.latitude,
                longitude = LocationHelper.getLastLocation()?.longitude,
                selmeMexIdentifiers = envelopeId.nullIfBlank()?.let { "selmemex.com,$it" })
        }.doOnNext(FlintAdLogger)
    }

    @JvmStatic
    fun fetchAdsV2(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?, gateway: Int = 0): Observable<FeedItemStream> {
        // gateway defaults to 0; the call goes through the interceptor-free ad client.
        return adApi.fetchFeedItems(id, lineItemId, filter, lang, gateway)
    }

    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // Lets a cached response up to 30 days old satisfy the request, so repeat lookups of a URL
        // can skip the network.
        val cacheControl = CacheControl.Builder().maxAge(30, TimeUnit.DAYS).build()
        // Only the Call is created here; BrandSafetyKeysParser executes it on the IO scheduler
        // once subscribed.
        return Observable.just(brandSafetyClient.newCall(Request.Builder().cacheControl(cacheControl).url(url).build()))
                .subscribeOnIoThread()
                .map(BrandSafetyKeysParser)
    }

    private fun createRetrofitBuilder(httpClient: OkHttpClient, serverBaseUrl: String? = null): Retrofit.Builder {
        return Retrofit.Builder().apply {
            addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(BinaryDecoder.getGson()))
            client(httpClient)
            baseUrl((serverBaseUrl ?: FlintOverrides.baseUrl).let { if (it.endsWith("/")) it else "$it/" })
            addCallAdapterFactory(retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory.create())
        }
    }

    /**
     * Logs only for users listed in the config's debugUsers; a null formatter result logs nothing.
     */
    private object FlintAdLogger : Consumer<FlintObject> {
        fun logFlintAd(flintObject: FlintObject) {
            if (FlipboardApp.instance.currentUser.userId in ConfigHolder.get().debugUsers) {
                FlintDebugFormatter.format(flintObject)?.let {
                    FirebaseCrashlytics.getInstance().log("Flint Ad Received - $it")
                }
            }
        }

        override fun accept(flintObject: FlintObject) {
            logFlintAd(flintObject)
        }
    }

    /**
     * The advertising-ID lookup blocks, so it runs on the request thread inside the object lock,
     * and concurrent requests do not repeat it.
     */
    private class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val urlBuilder = chain.request().url.newBuilder()
            val flipboardApp = FlipboardApp.instance

            urlBuilder.addQueryParameter("locale", Locale.getDefault().toString())
            urlBuilder.addQueryParameter("device", flipboardApp.getDeviceType())
            urlBuilder.addQueryParameter("model", flipboardApp.accountService.clientIdentifier)
            urlBuilder.addQueryParameter("udid", flipboardApp.udid)

            urlBuilder.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)

            synchronized(ApiClientManager) {
                // A null adInfo is not counted as a failure, so the lookup is retried on every
                // request until an id arrives or three exceptions occur.
                if (advertisingId == null && advertisingIdFailures < 3) {
                    // store for later use
                    try {
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(flipboardApp.context)
                        if (adInfo != null) {
                            limitAdTracking = adInfo.isLimitAdTrackingEnabled
                            advertisingId = adInfo.id
                        }
                    } catch (e: Exception) {
                        if (FlipLog.MAIN.isEnabled) {
                            Log.w(FlipLog.LOG, "Play Services not available", e)
                        }
                        advertisingIdFailures++
                    }

                }
            }

            // With no id yet, neither advertising_id nor limit_ad_tracking is sent.
            advertisingId?.let {
                if (!limitAdTracking) {
                    urlBuilder.addQueryParameter("advertising_id", it)
                } else {
                    // limited ad tracking: send an all-zero id instead of the real one
                    urlBuilder.addQueryParameter("advertising_id", UUID(0, 0).toString())
                }
                urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }

            val urlWithHeaders = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(urlWithHeaders)

            // The User-Agent header is replaced only when agent info is available; otherwise the
            // request's existing header stays.
            val agent = AgentInfoHolder.getUserAgent(flipboardApp.appContext).first
            if (agent != null) {
                requestBuilder.header("User-Agent", SnackbarHelper.formatFlipboardAndroidUserAgent(agent))
            }

            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Reads current user id and version on each request, so a user change applies to the next call
     * without rebuilding the client.
     */
    private class AppInfoInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val urlBuilder = chain.request().url.newBuilder()
            val flipboardApp = FlipboardApp.instance

            urlBuilder.addQueryParameter("user_id", flipboardApp.currentUser.userId)
            urlBuilder.addQueryParameter("ver", flipboardApp.accountService.version)

            val urlWithHeaders = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(urlWithHeaders)

            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * user_id_type is added on every request, even when neither provider is set.
     */
    private class BriefingAuthInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val urlBuilder = chain.request().url.newBuilder()
            val userId = userIdProvider?.invoke()
            if (userId != null) {
                urlBuilder.addQueryParameter("user_id", userId)
            }

            val appVersion = appVersionProvider?.invoke()
            if (appVersion != null) {
                urlBuilder.addQueryParameter("app_version", appVersion)
            }

            urlBuilder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")

            val urlWithHeaders = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(urlWithHeaders)

            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Records the URL in crash info before the request proceeds, so a crash during the call still
     * shows it.
     */
    private class NetworkTrackingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val urlString = request.url.toString()
            FlipboardApp.instance.getCrashInfo().trackNetworkUrl(urlString)
            return chain.proceed(request)
        }
    }

    /**
     * The response is closed by use; a missing body or unparseable content yields an empty
     * BrandSafetyKeys, while exceptions from execute surface as an Observable error.
     */
    private object BrandSafetyKeysParser : Function<Call, BrandSafetyKeys> {
        override fun apply(call: Call): BrandSafetyKeys {
            call.execute().use {
                return BinaryDecoder.parse(it.body?.string(), BrandSafetyKeys::class.java)
                        ?: BrandSafetyKeys()
            }
        }
    }
}
