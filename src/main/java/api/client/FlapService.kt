package api.client

import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.FlapListResponse
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.FlipusResult
import com.flipboard.networking.flap.data.RecommendedFiltersResult
import com.flipboard.networking.flap.data.SearchCategoriesResult
import com.flipboard.networking.flap.data.SearchItemsResult
import com.flipboard.networking.flap.data.StringFlapResult
import com.flipboard.networking.flap.response.ActivityItemsResponse
import com.flipboard.networking.flap.response.BoardResponse
import com.flipboard.networking.flap.response.ErrorResponse
import com.flipboard.networking.flap.response.RssResponse
import kotlinx.serialization.json.JsonElement
import network.ApiResult
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FlapService {
    /**
     * Fetches flipus data for the given url
     */
    @GET("v1/content/flipus")
    suspend fun fetchFlipus(
        @Query("url") url: String
    ): ApiResult<FlipusResult, ErrorResponse>

    /**
     * Fetch commentary on the given items.
     *
     * @param socialIds A list of social ids.
     */
    @GET("v1/social/commentary/{uid}")
    suspend fun getCommentary(
        @Query("oid") socialIds: List<String>,
        @Query("global") isGlobal: Boolean
    ): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Fetches the activity on the given social ids.
     * To fetch likes use [getLikes]. To fetch shares use [getShares].
     *
     * @param socialIds A list of social ids.
     */
    @GET("v1/social/activity/{uid}")
    suspend fun getActivity(@Query("oid") socialIds: List<String>): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Retrieves the shares of the given items.
     *
     * @param oids A list of social ids.
     */
    @GET("v1/social/shares/{uid}")
    suspend fun getShares(@Query("oid") oids: List<String>): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Retrieves the likes of the given items.
     *
     * @param oids A list of social ids.
     */
    @GET("v1/social/likes/{uid}")
    suspend fun getLikes(@Query("oid") oids: List<String>): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Remove a comment
     *
     * @param socialId  ID of the corresponding social card for the item.
     * @param commentId The id of the comment
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    suspend fun removeReply(
        @Field("oid") socialId: String,
        @Field("target") commentId: String
    ): ApiResult<FlapResult, ErrorResponse>

    /**
     * Send a comment
     *
     * @param socialId    ID of the corresponding social card for the item.
     * @param commentText The comment that the user wants to add.
     * @param link        An optional list of urls for the comment to include.
     * @param parentId    The id of the parent comment. If null, the comment is a top level comment.
     * @param force       Flag to force posting.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    suspend fun replyToComment(
        @Field("oid") socialId: String,
        @Field("text") commentText: String,
        @Field("link") link: List<String>?,
        @Field("parent") parentId: String?,
        @Query("force") force: Boolean
    ): ApiResult<CommentPostResult, ErrorResponse>

    /**
     * Share an item with a comment.
     *
     * @param text           The comment text to be posted along with the item.
     * @param oid            Object ID of the corresponding social card for the item.
     * @param url            The link to be shared.
     * @param service        The social network name.
     * @param userId         User id of the current user.
     * @param magazineUserId User id of the magazine owner.
     * @param link           Urls to include.
     */
    @FormUrlEncoded
    @POST("v1/social/shareWithComment")
    suspend fun shareWithComment(
        @Field("text") text: String?,
        @Field("oid") oid: String,
        @Field("target") target: String?,
        @Field("url") url: String,
        @Query("service") service: String?,
        @Query("userid") userId: String?,
        @Query("magazineUserid") magazineUserId: String?,
        @Query("link") link: List<String>?
    ): ApiResult<StringFlapResult, ErrorResponse>

    /**
     * Like an item.
     *
     * @param oid the object ID of the item.
     */
    @POST("v1/social/like/{uid}")
    suspend fun likeItem(
        @Query("oid") oid: String
    ): ApiResult<FlapResult, ErrorResponse>

    /**
     * Unlike an item.
     *
     * @param oid the object ID of the item.
     */
    @POST("v1/social/unlike/{uid}")
    suspend fun unlikeItem(
        @Query("oid") oid: String
    ): ApiResult<FlapResult, ErrorResponse>

    @GET("v1/social/comment/{uid}")
    suspend fun getComment(
        @Query("oid") commentId: String
    ): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Get the comments on the given items
     *
     * @param socialIds       A list of social ids.
     * @param limit           Maximum number of comments to be returned.
     * @param pageKey         pagination key to continue scanning for next page
     * @param parentCommentId If specified, only the nested comments on a parent comment with the given ID are returned.
     */
    @GET("v1/social/comments/{uid}")
    suspend fun getComments(
        @Query("oid") socialIds: List<String>,
        @Query("limit") limit: Int,
        @Query("pageKey") pageKey: String? = null,
        @Query("parent") parentCommentId: String? = null
    ): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Get a list of blocked user id's
     *
     * @param userIds List of uid's to query with
     * @param service The service to query from
     * @return a list of blocked users
     */
    @GET("v1/social/block/{uid}")
    suspend fun getBlocks(
        @Query("serviceUserid") userIds: List<String>,
        @Query("service") service: String
    ): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Accept an invitation to contribute to a magazine.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    suspend fun acceptContributorInvite(
        @Query("target") magazineTarget: String,
        @Query("inviteToken") inviteToken: String?
    ): ApiResult<FlapResult, ErrorResponse>

    /**
     * Flag a social network user's post for reporting.
     */
    @GET("v1/social/flagItem/{uid}")
    suspend fun flagItem(
        @Query("oid") socialId: String,
        @Query("section") sectionId: String?,
        @Query("url") source: String?,
        @Query("type") type: String?,
        @Query("commentid") commentId: String?,
        @Query("fuid") flipboardUserId: String?
    ): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Verify PixelFed host URL
     */
    @POST("v1/social/verifyPixelfedHost/{uid}")
    suspend fun verifyPixelfedHost(@Query("host") hostName: String): ApiResult<FlapResult, ErrorResponse>

    /**
     * Verify Mastodon host URL
     */
    @POST("v1/social/verifyMastodonHost/{uid}")
    suspend fun verifyMastodonHost(@Query("host") hostName: String): ApiResult<FlapResult, ErrorResponse>

    /**
     * Search items.
     *
     * @param searchQuery The search query.
     * @param resultCount The aggregate result count.
     * @return the matching search items
     */
    @GET("v1/social/sectionSearch/{uid}?nostream=true")
    suspend fun searchSectionItems(
        @Query("q") searchQuery: String?,
        @Query("aggregate_result_count") resultCount: Int?
    ): ApiResult<SearchItemsResult, ErrorResponse>

    /**
     * Search categories.
     *
     * @param searchQuery The search query.
     * @param resultCount The aggregate result count.
     * @return the matching categories
     */
    @GET("v1/social/sectionSearch/{uid\u007d?categories=medium2&nostream=true")
    suspend fun searchCategoriesAggregate(
        @Query("q") searchQuery: String?,
        @Query("aggregate_result_count") resultCount: Int?
    ): ApiResult<SearchCategoriesResult, ErrorResponse>

    /**
     * Search for sections
     *
     * @param searchQuery The search query.
     * @param searchType  Narrows the search to return only specific types of results.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun searchSectionCategories(
        @Query("q") searchQuery: String?,
        @Query("see_more") searchType: String?
    ): Response<SearchCategoriesResult>

    /**
     * Reserves a URL for a new image.
     */
    @GET("v1/social/reserveURL/{uid}")
    suspend fun reserveUrl(): ApiResult<StringFlapResult, ErrorResponse>

    /**
     * Upload an image to a reserved URL
     */
    @POST("v1/social/imageURL/{uid}")
    suspend fun uploadImage(
        @Query("width") imageWidth: Int,
        @Query("height") imageHeight: Int,
        @Query("reserved") shortUrl: String,
        @Body imageFile: RequestBody
    ): ApiResult<StringFlapResult, ErrorResponse>

    /**
     * Fetch board filters for the given sections
     */
    @POST("/v1/users/boardFilter/{uid}")
    suspend fun getBoardFilters(@Query("sections") sectionIds: List<String>): ApiResult<RecommendedFiltersResult, ErrorResponse>

    @GET("v1/flipboard/boards/{uid}")
    suspend fun getBoards(@Query("boardIds") boardIds: String): ApiResult<BoardResponse, ErrorResponse>

    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    suspend fun createBoard(
        @Field("title") title: String,
        @Field("description") description: String?,
        @Field("ranking") ranking: String?,
        @Field("addSection") subsectionIds: List<String?>?,
        @Field("filter") filter: JsonElement
    ): ApiResult<BoardResponse, ErrorResponse>

    @FormUrlEncoded
    @POST("v1/flipboard/updateBoard/{uid}")
    suspend fun updateBoard(
        @Query("boardId") boardId: String?,
        @Query("version") version: Int,
        @Field("title") title: String?,
        @Field("description") description: String?,
        @Field("ranking") ranking: String?,
        @Field("addSection") subsectionIdsToAdd: List<String?>?,
        @Field("removeSection") subsectionIdsToRemove: List<String?>?,
        @Field("filter") filter: JsonElement?
    ): ApiResult<BoardResponse, ErrorResponse>

    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    suspend fun postActivity(@Field("oid") socialIds: List<String?>?): ApiResult<ActivityItemsResponse, ErrorResponse>

    @GET("/v1/flipboard/findOrAddRssFeed/{uid}")
    suspend fun findOrAddRssFeed(@Query("url") rssFeedUrl: String?): ApiResult<RssResponse, ErrorResponse>

    @GET("v1/bellnotifications/subscriptions/{uid}")
    suspend fun getBellSubscriptions(): ApiResult<FlapListResponse<Magazine>, ErrorResponse>

    @POST("v1/bellnotifications/status/{uid}")
    suspend fun updateBellStatus(@Query("rawSections") sections: String?): ApiResult<FlapResult, ErrorResponse>

    @DELETE("v1/bellnotifications/status/{uid}")
    suspend fun clearBellStatus(@Query("rawSections") sections: String?): ApiResult<FlapResult, ErrorResponse>

    /**
     * Resends the last email confirmation.
     */
    @POST("v1/flipboard/resendLastEmailConfirmation/{uid}")
    suspend fun resendLastEmailConfirmation(): ApiResult<FlapResult, ErrorResponse>
}
