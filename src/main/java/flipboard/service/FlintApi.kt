/*
 * Declares the Retrofit endpoints of the ad server. Each relative path is resolved against the
 * base URL of the Retrofit instance that implements this interface. Postings and queries return a
 * FlintObject, and ad items come back as a FeedItemStream. Retrofit leaves out any @Field or
 * @Query argument that is null, so each nullable parameter is sent only when the caller sets it.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The ad server ("Flint"): ads for a feed page, ad metrics, and ad feed items. */
interface FlintApi {

    /**
     * Form-encoded POST of one metric. The duration and timestamp are always sent. Every string in
     * experimentList becomes its own "experiments" field, so an empty list sends none.
     */
    @FormUrlEncoded
    @POST("v1/flint/metric")
    fun postMetric(
        @Field("metric") metric: String,
        @Field("duration") duration: Long,
        @Field("timestamp") timestamp: Long,
        @Field("uniques_displayed") uniquesDisplayedCount: Int?,
        @Field("engagement_count") engagementCount: Int?,
        @Field("expand_mode") expandMode: Int?,
        @Field("experiments") experimentList: List<String>
    ): Observable<FlintObject>

    /**
     * Asks for the ads of one feed page. Only sectionId, pageCount and isFirstPage are always in
     * the query. The experiments list repeats the "experiments" parameter once per entry.
     */
    @GET("v1/flint/query")
    fun queryFeed(
        @Query("section_id") sectionId: String,
        @Query("page_count") pageCount: Int,
        @Query("ad_override") adOverride: String?,
        @Query("order_override") orderOverride: String?,
        @Query("root_section") rootSection: String?,
        @Query("section") section: String?,
        @Query("page_insertion_counter") pageInsertionCounter: Long?,
        @Query("items_per_page") itemsPerPage: Int?,
        @Query("session_id") sessionId: String?,
        @Query("group_id") groupId: String?,
        @Query("touch_section") shouldTouchSection: Boolean?,
        @Query("brand_safety") brandSafety: String?,
        @Query("experiments") experimentList: List<String>,
        @Query("first_page") isFirstPage: Boolean,
        @Query("privacy_key") privacyKey: String?,
        @Query("referrer_author_source_id") referrerAuthorSourceId: String?,
        @Query("privacy_region") privacyRegion: String?,
        @Query("params") queryParamMap: String?,
        @Query("lat") latitude: Double?,
        @Query("lng") longitude: Double?,
        @Query("ids") selmeMexIdentifiers: String?
    ): Single<FlintObject>

    /**
     * The id is put into the path, which Retrofit URL-encodes. The gateway value is always sent.
     */
    @GET("v2/ads/{id}")
    fun fetchFeedItems(
        @retrofit2.http.Path("id") id: CharSequence,
        @Query("line_item_id") lineItemId: CharSequence?,
        @Query("filter") filter: CharSequence?,
        @Query("lang") lang: CharSequence?,
        @Query("gateway") gateway: Int
    ): Observable<FeedItemStream>
}
