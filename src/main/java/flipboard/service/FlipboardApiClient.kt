/*
 * Sends the app's content API requests through one shared OkHttp and Retrofit setup and exposes
 * RxJava wrappers around individual endpoints. Two interceptors run in front of the network
 * manager's own client: the first adds version, device, locale and display parameters and the
 * User-Agent, and the second adds the user, job and device identifiers. When the app config
 * enables it, a third interceptor peeks at each response and resets the user if the server asks
 * for it. Most wrappers subscribe on the IO scheduler and reshape the results with small private
 * mapper, filter and side-effect objects declared near the end of the class.
 */
package flipboard.service

import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import app.ads2.CrashlyticsLogger
import app.ads2.SnackbarHelper
import dialogs.AlertDialogFragment
import app.ngl.FeatureSwitches
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.ItemFromServer
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserCommsItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenSectionResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import serialization.BinaryDecoder
import retrofit2.Retrofit
import app.di.LocaleManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import app.settings.InternalToolsFragment
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import app.util.AgentInfoHolder
import app.util.StringFormatter
import app.util.UrlEncoder
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util.subscribeOnComputation
import com.google.gson.reflect.TypeToken

class FlipboardApiClient {
    /**
     * Computed on first access by DeviceInfoProvider below, then reused as the "device" query
     * parameter on every request.
     */
    val deviceInfo: String by lazy(DeviceInfoProvider)
    val clientIdentifier: String by lazy(DeviceModelProvider)
    /**
     * Computed once on first access and reused as the "ver" query parameter and through the
     * version alias below.
     */
    val appVersion: String by lazy(ClientIdProvider)

    /**
     * Has the same two request interceptors as apiService but never the reset-user response
     * interceptor. Each add(0, …) inserts at the front, so headerInterceptor ends up first,
     * userIdInterceptor second, and the network manager's existing interceptors run after both.
     */
    val httpClient: OkHttpClient by lazy {
        val builder = FlipboardApp.getInstance()
            .getNetworkManager()
            .httpClient
            .newBuilder()
        
        builder.interceptors().apply {
            add(0, userIdInterceptor)
            add(0, headerInterceptor)
        }
        
        builder.build()
    }

    /**
     * Builds a separate client from the network manager's client rather than reusing httpClient,
     * so this client can also get the response interceptor. Every alias property at the end of the
     * class goes through this lazy value, so whichever of them is read first creates the Retrofit
     * service.
     */
    val apiService: FlipboardApi by lazy {
        val builder = FlipboardApp.getInstance().getNetworkManager().httpClient.newBuilder()
        
        // Add interceptors
        builder.interceptors().apply {
            add(0, userIdInterceptor)
            add(0, headerInterceptor)
            if (AppConfig.get().getEnableResetUserInterceptor()) {
                // Appended after all the others, so it is the last application interceptor to see
                // the request and the first to see the response.
                add(responseInterceptor)
            }
        }
        
        val baseBuilder = createRetrofitBuilder(builder.build())
        baseBuilder.build().create(FlipboardApi::class.java)
    }

    /**
     * setQueryParameter replaces any existing value, so "ver", "device", "locale_cg", "screensize"
     * and "app" always override whatever the caller set. "locale" and "lang" are added only when
     * the request does not already carry them.
     */
    private val headerInterceptor = Interceptor { chain ->
        val originalUrl = chain.request().url
        val appType = if (FlipboardApp.getInstance().isBoxerBuild) "briefingplus" else "flipboard"
        
        val urlBuilder = originalUrl.newBuilder().apply {
            setQueryParameter("ver", appVersion)
            setQueryParameter("device", deviceInfo)
            
            if (originalUrl.queryParameter("locale") == null) {
                setQueryParameter("locale", LocaleManager.effectiveLocale)
            }
            
            if (originalUrl.queryParameter("lang") == null) {
                setQueryParameter("lang", Locale.getDefault().language)
            }
            
            setQueryParameter("locale_cg", ContentGuideStore.locale)
            // The display density is sent with one decimal place, following the "%.1f" pattern.
            setQueryParameter("screensize", StringFormatter.format("%.1f", FlipboardApp.getInstance().getDisplayDensity()))
            setQueryParameter("app", appType)
            
            if (FeatureSwitches.isVariantEnabled()) {
                setQueryParameter("variant", "ngl")
            }
        }
        
        val newUrl = urlBuilder.build()
        val requestBuilder = chain.request().newBuilder().url(newUrl)
        
        val userAgent = AgentInfoHolder.getUserAgentInfo(FlipboardApp.getInstance().getAppContext()).first
        // The User-Agent header is replaced only when the holder supplies a first value. Otherwise
        // the request keeps the header it already had.
        if (userAgent != null) {
            val formattedUserAgent = SnackbarHelper.formatFlipboardAndroidUserAgent(userAgent)
            requestBuilder.header("User-Agent", formattedUserAgent)
        }

        chain.proceed(requestBuilder.build())
    }

    /**
     * Fills in the identity parameters after headerInterceptor has run. A "userid" the caller
     * already supplied is kept, while "jobid", "udid" and "tuuid" are always overwritten.
     */
    private val userIdInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalUrl = chain.request().url
            val originalUserId = originalUrl.queryParameter("userid")
            val jobId: String = FlipboardApp.getInstance().getNetworkManager().getJobId()
            
            val urlBuilder = originalUrl.newBuilder()
            val currentUserId = FlipboardApp.getInstance().getCurrentUser().userId
            
            if (originalUserId == null) {
                urlBuilder.setQueryParameter("userid", currentUserId)
            }
            
            urlBuilder.setQueryParameter("jobid", jobId)
            urlBuilder.setQueryParameter("udid", FlipboardApp.getInstance().getUdid())
            urlBuilder.setQueryParameter("tuuid", FlipboardApp.getInstance().getTuuid())
            
            // Replaces a literal "{uid}" path segment with the user id. For segments ["v1",
            // "users", "{uid}", "x"] the index is 2, so the third segment becomes the caller's
            // userid if one was given, or else the current user's id. Because the check is "> 0",
            // a "{uid}" in the very first segment is left unchanged.
            if (originalUrl.pathSegments.indexOf("{uid}") > 0) {
                val userIdToUse = originalUserId ?: currentUserId
                val uidIndex = originalUrl.pathSegments.indexOf("{uid}")
                urlBuilder.setPathSegment(uidIndex, userIdToUse)
            }
            
            val finalUrl = urlBuilder.build()
            val request = chain.request().newBuilder().url(finalUrl)
            
            val udid = FlipboardApp.getInstance().getUdid()
            // The tracing header is added only when a udid exists and internal debug tracing is
            // switched on. Its value joins the udid and the job id with a hyphen.
            if (udid != null && InternalToolsFragment.isDebugTracingEnabled()) {
                request.addHeader("jaeger-debug-id", udid + "-" + jobId)
            }
            
            return chain.proceed(request.build())
        }
    }

    private val responseInterceptor: Interceptor = Interceptor { chain ->
        interceptResponse(chain)
    }

    // Peeks at the response body to detect a server request to reset the user
    private fun interceptResponse(chain: Interceptor.Chain): Response {
        // peekBody copies at most 5000 bytes without consuming the real body, so the Gson
        // converter further along still reads the full response. Any exception from the check is
        // swallowed, so a body that is not JSON, or is cut off at the limit, never fails the call
        // itself.
        val response = chain.proceed(chain.request())
        if (response.body != null) {
            try {
                handleResetResponse(response.peekBody(5000L))
            } catch (ignored: Exception) {
            }
        }
        return response
    }

    private fun createRetrofitBuilder(httpClient: OkHttpClient): Retrofit.Builder {
        val converterBuilder = Retrofit.Builder()
        converterBuilder.addCallAdapterFactory(retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory.create())
        converterBuilder.client(httpClient)
        
        val baseUrl: String = ApiEndpoints.getBaseUrl()
        var url = baseUrl
        // Retrofit rejects a base URL that lacks a trailing slash, so one is appended when it is
        // missing. For example, a base ending in "v1" becomes "v1/".
        if (!baseUrl.endsWith("/")) {
            url = "$baseUrl/"
        }
        
        converterBuilder.baseUrl(url)
        converterBuilder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(BinaryDecoder.getGson()))
        
        return converterBuilder
    }

    /**
     * Only the first element of the streamed JSON is read. If its isResetUser flag is set, the
     * app-wide user reset is triggered.
     */
    private fun handleResetResponse(body: ResponseBody) {
        val jsonStream = BinaryDecoder.fromJsonStreamingGson(body.source(), ResponseTypeToken())
        if (jsonStream.hasNext()) {
            val response = jsonStream.next()
            if (response.isResetUser) {
                FlipboardApp.getInstance().resetUserByFlap()
            }
        }
        jsonStream.close()
    }

    /**
     * Each response is turned into a list by SectionSearchParser, then flattened so that every
     * result is emitted separately and filtered one by one. The returned Observable therefore
     * emits many items per request.
     */
    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return apiService.sectionSearchByType(searchQuery, searchType)
            .subscribeOnIoThread()
            .map(SectionSearchParser)
            .flatMapIterable { it }
            .filter(SectionSearchResultFilter)
    }

    fun searchSectionsSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return apiService.sectionSearchSeeMore(searchQuery, searchType)
            .subscribeOnIoThread()
            .map(NonEmptyCategoriesFilter)
    }

    /**
     * The invite flag turns into the "inviteToContribute" value, or null when it is false.
     * ShortenSectionMapper throws on an unsuccessful response. Because observeOnMainThread comes
     * before doOnError, that failure shows its dialog on the main thread, and the progress
     * transformer then wraps the whole chain.
     */
    fun shortenSectionUrl(activity: FlipboardActivity, sectionId: String, title: String?, imageUrl: String?, invite: Boolean, rootTopicId: String?): Observable<Pair<String, String>> {
        return apiService.shortenSection(
            sectionId,
            title,
            imageUrl,
            if (invite) "inviteToContribute" else null,
            rootTopicId
        )
            .subscribeOnIoThread()
            .map { ShortenSectionMapper.mapToUrlAndPermalink(it) }
            .observeOnMainThread()
            .doOnError(ShareErrorHandler(activity)::showShareError)
            .compose(activity.createProgressBuilder().build())
    }

    /**
     * The request times out after 10 seconds. Only timeout errors are logged, and every error
     * still reaches the subscriber. The reference link is written into args before the switch to
     * the main thread, so the Bundle is changed on the IO thread.
     */
    fun shortenUrl(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLResponse> {
        return apiService.shortenUrl(url, itemId)
            .subscribeOnIoThread()
            .timeout(10L, TimeUnit.SECONDS)
            .doOnError(TimeoutErrorHandler::logTimeout)
            .doOnNext(ReferenceLinkSaver(args)::saveReferenceLink)
            .observeOnMainThread()
            .compose(activity.createProgressBuilder().build())
    }

    /**
     * Two shorten requests run in parallel, one without the item id and one with it. zip emits
     * only after both have emitted, and it passes the first result as the reference link and the
     * second as the short URL. An error in either one ends the combined stream, and each request
     * brings its own progress transformer.
     */
    fun shortenUrlBothWays(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLMultipleLinkResponse> {
        return Observable.zip(
            shortenUrl(activity, args, url, null),
            shortenUrl(activity, args, url, itemId),
            ShortenLinkCombiner::combineLinks
        )
    }

    fun setItemLiked(contentItem: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, service: String?, navFrom: String, isPromotedItem: Boolean): Observable<FlapObjectResult<Any>> {
        // The liked state is set on the item as soon as this method is called, before anyone
        // subscribes. LikeErrorReverter is attached to the error path.
        contentItem.setLikedOnService(service, shouldLike)
        
        return (if (shouldLike) apiService.likeItem(flipboardSocialId) else apiService.unlikeItem(flipboardSocialId))
            .subscribeOnIoThread()
            .doOnNext(LikeResponseHandler(shouldLike, section, contentItem, isPromotedItem, navFrom))
            .doOnError(LikeErrorReverter(contentItem, service, shouldLike))
    }

    /**
     * The stored ETag and Last-Modified values are passed to the download call. BodyExtractor and
     * HeaderVerifier then process the response it returns.
     */
    fun fetchFileIfModified(fileName: String, storedETag: String?, storedLastModified: String?): Observable<retrofit2.Response<ResponseBody>> {
        val responseObservable = Observable.just(apiService.downloadStaticFile(fileName, storedETag, storedLastModified, null, null))
        return responseObservable.subscribeOnIoThread()
            .map(BodyExtractor)
            .doOnNext(HeaderVerifier)
    }

    fun flagComment(section: Section, item: FeedItem, commentId: String, commentAuthorId: String, type: String): Observable<FlipboardBaseResponse> {
        // The item's own report section id takes priority. The table-of-contents section's remote
        // id is used only when the item has none.
        val sectionId = item.sectionIdToReportWhenFlagged ?: section.getTocSection().remoteid
        
        return apiService.flagItem(
            item.getSocialActivityId(),
            sectionId,
            item.getSourceURL(),
            type,
            commentId,
            commentAuthorId
        ).subscribeOnIoThread()
    }

    /**
     * There is no subscribeOn here, and Retrofit's default RxJava3 adapter runs the call on
     * whichever thread subscribes. The caller must therefore choose the scheduler.
     * BoardSectionUpdater runs for each response.
     */
    fun fetchBoards(): Observable<BoardsResponse> {
        return apiService.getBoards()
            .doOnNext(BoardSectionUpdater::updateBoardSections)
    }

    fun fetchBoardsForSection(section: Section): Observable<BoardsResponse> {
        return apiService.getBoardsByIds(section.boardId)
            .doOnNext(RootTopicUpdater(section))
    }

    /**
     * When the user has no Flipboard account, this emits an empty list with no request. Otherwise
     * it calls the account service's own Retrofit service, not the apiService in this class.
     */
    fun getUserCommunityGroups2(): Observable<List<Magazine>> {
        return if (FlipboardApp.getInstance().getCurrentUser().isFlipboardAccountMissing) {
            Observable.just(emptyList())
        } else {
            FlipboardApp.getInstance().getAccountService()
                .apiService
                .getCommunityMembership(FlipboardApp.getInstance().getCurrentUser().userId)
                .subscribeOnIoThread()
                .map(CommunityListExtractor)
        }
    }

    fun getUserComms(userCommsId: String): Observable<UserCommsItem> {
        return apiService.getEduUsersByIds(userCommsId)
            .subscribeOnIoThread()
            .map(CommsItemFinder(userCommsId))
            .doOnError(ErrorLogger)
    }

    /**
     * The counts are built into the path in the opposite order from the parameters. For topicCount
     * 3 and magazineCount 5, the path ends "magazineMoreFollow.limit=5:topicMoreFollow.limit=3".
     * No scheduler is set here.
     */
    fun getForYouRecommendations2(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> {
        val url = "auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=$magazineCount:topicMoreFollow.limit=$topicCount"
        return apiService.updateFeedNoStream(url)
    }

    fun fetchCommentaryForItems(vararg items: FeedItem): Single<List<CommentaryResult.Item<FeedItem>>> {
        // An empty argument list returns an empty result at once, with no request made.
        if (items.isEmpty()) {
            return Single.just(emptyList())
        }
        
        val articleMap = ArrayMap<String, FeedItem>()
        val articleIds = ArrayList<String>()
        
        // Each item and each of its cross-posts is indexed by its social activity id, and entries
        // without an id are skipped. If two entries share an id, the map keeps the last one, while
        // the id list holds it twice.
        for (item in items) {
            item.socialActivityId?.let {
                articleMap[it] = item
                articleIds.add(it)
            }
            
            item.crossPosts?.forEach { crossPost ->
                crossPost.socialActivityId?.let {
                    articleMap[it] = crossPost
                    articleIds.add(it)
                }
            }
        }
        
        // Empty responses are dropped, each commentary item is emitted separately and applied to
        // its matching feed item through the map, and all of them are then gathered into one list.
        return apiService.getCommentary(articleIds, true)
            .subscribeOnIoThread()
            .filter(CommentaryNonEmptyFilter)
            .flatMap(CommentaryItemFlattener)
            .doOnNext(CommentaryUpdater(articleMap))
            .toList()
    }

    /**
     * Like shortenUrl, this request times out after 10 seconds, and the error is passed on to the
     * subscriber after TimeoutErrorLogger sees it.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return apiService.lengthenUrl(url)
            .subscribeOnIoThread()
            .timeout(10L, TimeUnit.SECONDS)
            .doOnError(TimeoutErrorLogger)
    }

    fun searchSections(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return apiService.searchSectionCount(searchQuery, resultCount)
            .subscribeOnIoThread()
            .map(TopicAndMagazineFilter)
    }

    /**
     * The state is serialized on the computation scheduler and the upload runs on IO. The body is
     * the form field "data=" followed by the URL-encoded JSON of the state data, as UTF-8 bytes,
     * wrapped in DeflateRequestBody. It is sent with the state's user id and revision.
     */
    fun updateUserState(newState: UserState): Observable<UserState> {
        return Observable.just(newState)
            .subscribeOnComputation()
            .flatMap { state ->
                val mediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
                val encodedData = ("data=" + UrlEncoder.encode(BinaryDecoder.toJson(state.state.data))).toByteArray(Charsets.UTF_8)
                val requestBody = encodedData.toRequestBody(mediaType)
                val deflateRequestBody = DeflateRequestBody(requestBody)
                apiService.putUserState(state.userid, state.getRevision(), deflateRequestBody)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            }
    }

    /**
     * Like searchSectionsByType, this flattens the parsed results and filters each one, but toList
     * then collects what remains into a single list.
     */
    fun fullSearch(searchQuery: String): Single<List<SearchResultItem>> {
        return apiService.searchSections(searchQuery)
            .subscribeOnIoThread()
            .map(SearchResultParser)
            .flatMapIterable { it }
            .filter(SearchItemCategoryFilter)
            .toList()
    }

    fun searchSectionsDefault(searchQuery: String): Observable<List<SearchResultCategory>> {
        // Passes null instead of a result count. Otherwise it matches searchSections, except that
        // CategoriesWithItemsFilter is applied.
        return apiService.searchSectionCount(searchQuery, null)
            .subscribeOnIoThread()
            .map(CategoriesWithItemsFilter)
    }

    /**
     * This subclass keeps the generic type ResetUserResponse available at runtime, so that the
     * streaming Gson decoder can read it.
     */
    private class ResponseTypeToken : TypeToken<ResetUserResponse>()
    private object DeviceInfoProvider : () -> String {
        override fun invoke(): String {
            // Joins the device type, manufacturer, model and SDK level with hyphens. For example,
            // "phone", "Acme", "X1" and 33 give "phone-Acme-X1-33".
            return StringFormatter.format("%s-%s-%s-%s", FlipboardApp.getInstance().getDeviceType(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
        }
    }
    private object ShortenLinkCombiner {
        fun combineLinks(reference: ShortenURLResponse, shortUrl: ShortenURLResponse): ShortenURLMultipleLinkResponse {
            return ShortenURLMultipleLinkResponse(reference.result, shortUrl.result)
        }
    }

    private object TimeoutErrorHandler {
        /**
         * Other errors pass through without being logged. doOnError only observes errors and does
         * not swallow them.
         */
        fun logTimeout(error: Throwable) {
            if (error is TimeoutException) {
                CrashlyticsLogger.logException(error)
            }
        }
    }

    private object ShortenSectionMapper {
        fun mapToUrlAndPermalink(response: ShortenSectionResponse): Pair<String, String> {
            // Throwing here turns an unsuccessful server reply into an onError that carries the
            // server's error message.
            if (!response.success) {
                throw RuntimeException(response.errormessage)
            }
            val result = response.result
            val permalink = response.getPermalink()
            return Pair(result, permalink)
        }
    }

    private class ReferenceLinkSaver(private val extras: Bundle?) {
        fun saveReferenceLink(response: ShortenURLResponse) {
            // The link is stored only when the response succeeded and a Bundle was supplied.
            if (response.success) {
                extras?.putString("flipboard.extra.reference.link", response.result)
            }
        }
    }

    private class ShareErrorHandler(private val activity: FlipboardActivity) {
        fun showShareError(error: Throwable) {
            // Every failure shows the same generic message, whatever the cause. The fragment tag
            // is "error".
            val dialog = AlertDialogFragment()
            dialog.setMessage(R.string.share_error_generic)
            dialog.setPositiveButton(R.string.ok_button)
            dialog.show(activity.getSupportFragmentManager(), "error")
        }
    }

    // ---- the names other classes use for the content API (all the one Retrofit service)
    val api: FlipboardApi get() = apiService
    val client: FlipboardApi get() = apiService
    val flapClient: FlipboardApi get() = apiService
    val flipboardApi: FlipboardApi get() = apiService
    val userService: FlipboardApi get() = apiService
    fun userService(): FlipboardApi = apiService
    val notificationApi: FlipboardApi get() = apiService
    val activityApi: FlipboardApi get() = apiService
    /**
     * Returns the same lazily computed value as appVersion.
     */
    val version: String get() = appVersion
    fun apiClient(): FlipboardApi = apiService
    /**
     * Each read builds a new, not yet subscribed Observable from fetchBoards, so every
     * subscription makes its own request.
     */
    val boards: Observable<BoardsResponse> get() = fetchBoards()
    /**
     * Passes all arguments straight to shortenSectionUrl without change.
     */
    fun fetchSectionShareUrl(activity: FlipboardActivity, sectionId: String, title: String?, imageUrl: String?, invite: Boolean, rootTopicId: String?) =
        shortenSectionUrl(activity, sectionId, title, imageUrl, invite, rootTopicId)
}
