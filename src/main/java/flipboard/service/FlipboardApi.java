package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

import oo.l_2;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * The backend API for Flipboard web services.
 */
public interface FlipboardApi {

    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    l_2<UserState> putUserState(@Query("userid") long user, @Query(value = "revision") Integer revision, @Body RequestBody zipState);

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    l_2<FlipboardBaseResponse> changePassword(
            @Field(value = "password") String oldPassword,
            @Field(value = "newPassword") String newPassword);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    l_2<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    l_2<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateAccountPrivacy(@Field(value = "privateProfile") boolean isProfilePrivate);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateAccountProfileDetails(
            @Field(value = "realName") String realNameToChangeTo,
            @Field(value = "image") String imageURLToChangeTo,
            @Field(value = "description") String descriptionToChangeTo,
            @Field(value = "username") String usernameToChangeTo,
            @Field(value = "generateUsername") boolean generateUsername
    );

    @POST("v1/flipboard/logout/{uid}")
    l_2<Object> logout();

    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    l_2<UserInfo> login(
            @Field(value = "username") String email,
            @Field(value = "password") String password,
            @Field(value = "forgetCurrentAccount") Boolean forgetAccount
    );

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    l_2<UserInfo> loginWithToken(
            @Field(value = "service") String service,
            @Field(value = "access_token") String accessToken,
            @Field(value = "tokenType") String tokenType
    );

    @POST("v1/flipboard/requestMagicLink")
    l_2<FlapObjectResult> requestMagicLink(@Query("email") String email);

    @POST("v1/flipboard/loginWithMagicLink/0")
    l_2<UserInfo> loginWithMagicLink(
            @Query("email") String email,
            @Query("token") String token
    );

    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    l_2<UserInfo> loginWithEndpoint(
            @Path(value = "authEndpoint", encoded = true) String authEndpoint,
            @FieldMap Map<String, String> credentials,
            @Field(value = "password") String password
    );

    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    l_2<UserInfo> xauthLogin(
            @FieldMap Map<String, String> credentials,
            @Field(value = "password") String password,
            @Field(value = "loginService") String loginService
    );

    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> loginWithSso(
            @Field(value = "service") String service,
            @Field(value = "access_token") String accessToken,
            @Field(value = "tokenType") String tokenType,
            @Field(value = "api_server_url") String apiServerURL
    );

    @GET("v1/social/getState/{uid}?type=user")
    l_2<UserState> getUserState(@Query(value = "revision") Integer revision);

    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    l_2<UserInfo> getUserInfo(@Query(value = "revisions") int revisions);

    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    l_2<UserInfo> connectAccount(
            @Field(value = "email") String email,
            @Field(value = "realName") String realName,
            @Field(value = "password") String password,
            @Field(value = "image") String userImage,
            @Field(value = "from") String from,
            @Header(value = "SL-Token") String token
    );

    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    @FormUrlEncoded
    l_2<UserInfo> connectWithSso(
            @Field(value = "service") String service,
            @Field(value = "access_token") String accessToken,
            @Field(value = "tokenType") String tokenType,
            @Field(value = "api_server_url") String apiServerURL
    );

    @GET("v1/flipboard/deleteBoards/{uid}")
    l_2<FlipboardBaseResponse> deleteBoards(
            @Query("boardId") List<String> boardIds
    );

    @GET("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> getBoards();

    @GET("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> getBoardsByIds(@Query("boardIds") String ids);

    @GET("v1/flipboard/customizeBoard/{uid}")
    l_2<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @GET("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoardWithTopic(
            @Query(value = "title") String title,
            @Query(value = "rootTopic") String topic,
            @Query(value = "addSection") List<String> sectionIds);

    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoard(
            @Field(value = "title") String title,
            @Field(value = "description") String description,
            @Field(value = "addSection") List<String> sectionIds);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> addSectionToBoard(
            @Query(value = "boardId") String boardId,
            @Query(value = "addSection") String sectionId,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> addMagazinesToBoard(
            @Query(value = "boardId") String boardId,
            @Query(value = "addMagazines") List<String> addMagazines,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardDetails(
            @Query(value = "boardId") String boardId,
            @Query(value = "title") String title,
            @Query(value = "description") String description,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardExclusions(
            @Query(value = "boardId") String boardId,
            @Query(value = "addExclusion") List<String> addExclusion,
            @Query(value = "removeExclusion") List<String> removeExclusion,
            @Query(value = "ranking") String ranking,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> removeBoardSection(
            @Query(value = "boardId") String boardId,
            @Query(value = "removeSection") String sectionId,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> addBoardExclusion(
            @Query(value = "boardId") String boardId,
            @Query(value = "addExclusion") String exclusionId,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> removeBoardSections(
            @Query(value = "boardId") String boardId,
            @Query(value = "removeSection") List<String> sectionRemoveIds,
            @Query(value = "addExclusion") List<String> sectionExclusionIds,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardSections(
            @Query(value = "boardId") String boardId,
            @Query(value = "addSection") List<String> sectionAddIds,
            @Query(value = "removeSection") List<String> sectionRemoveIds,
            @Query(value = "version") int version
    );

    // records, or undoes, a negative preference for an entity
    @GET("v1/flipboard/negativePreferences/{uid}")
    l_2<FlapObjectResult> negativePreferences(
            @Query("type") String type,
            @Query("entity") String entity,
            @Query("context") String context,
            @Query("ts") long timestamp,
            @Query("undo") boolean undo
    );

    @GET("v1/flipboard/checkUsername/{uid}")
    l_2<CheckUsernameResponse> checkUsername(
            @Query("username") String desiredUsername
    );

    @GET("v1/flipboard/checkEmail/{uid}")
    l_2<CheckEmailResponse> checkEmail(
            @Query("email") String email
    );

    // gets the magazines of an owner
    @GET("v1/curator/magazines/{uid}")
    l_2<MagazineListResult> getMagazines(
            @Query("ownerid") String userId);

    // gets contributors for a magazine
    @GET("v1/curator/magazineContributors/{uid}")
    l_2<ContributorsResponse> getMagazineContributors(
            @Query("sectionid") String sectionId);

    ///////////////////////////////////////////////////////////////////////////
    // Curators (magazines)
    ///////////////////////////////////////////////////////////////////////////

    // get all magazines the user contributes to
    @GET("v1/curator/contributorMagazines/{uid}")
    l_2<MagazineListResult> getContributorMagazines(
            @Query("contributorid") String contributorId);


    // edit a magazine meta data
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    l_2<FlipboardBaseResponse> editMagazine(
            @Query("target") String target,
            @Query(value = "value") String magazineVisibility,
            @Query(value = "value") String title,
            @Query(value = "value") String description,
            @Query(value = "value") boolean magazineContributorsCanInviteOthers);

    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    l_2<FlipboardBaseResponse> setMagazinePinnedItem(
            @Query("target") String target,
            @Query(value = "value") String id);


    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    l_2<FeedItemStream> updateFeedNoStream(
            @Query("sections") String sections
    );

    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    l_2<NearbyLocationResponse> getNearbyLists(
            @Query("lat") double latitude,
            @Query("lon") double longitude
    );

    ///////////////////////////////////////////////////////////////////////////
    // Commentary
    ///////////////////////////////////////////////////////////////////////////

    @GET("v1/social/commentary/{uid}")
    l_2<CommentaryResult<FeedItem>> getCommentary(@Query("oid") List<String> oids, @Query("global") boolean includeGlobal);

    @GET("v1/social/comments/{uid}")
    l_2<CommentaryResult<FeedItem>> getComments(@Query("oid") String oid);

    @GET("v1/social/followers/{uid}?service=flipboard")
    l_2<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    @GET("/v1/users/edu")
    l_2<UserCommsResponse> getEduUsers();

    @GET("/v1/users/edu")
    l_2<UserCommsResponse> getEduUsersByIds(@Query("edu_id") String... eduUserIds);


    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    l_2<CommentaryResult<FeedItem>> getActivityFeed(
            @Field("oid") List<String> oids
    );

    @GET("v1/social/getMyThanksLists/{uid}")
    l_2<MyListResult> getThanksLists(@Query("pageKey") String pageKey);

    @FormUrlEncoded
    @POST("v1/social/bookmark/{uid}")
    l_2<FlapObjectResult<Object>> addBookmark(@Field("oid") String oid, @Field("userid") String userId);

    @DELETE("v1/social/bookmark/{uid}")
    l_2<FlapObjectResult<Object>> removeBookmark(@Query("oid") String oid, @Query("userid") String userId);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    l_2<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    l_2<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String firstImg, @Field("createAction") String createAction, @Field("event_data.rootTopic") String flurryTopic);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    l_2<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    @GET("v1/social/registerNotification/{uid}")
    l_2<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    @GET("v1/social/unregisterNotification/{uid}")
    l_2<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    @GET("v1/social/follow/{uid}")
    l_2<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    l_2<FlapObjectResult> unfollowUser(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/block/{uid}")
    l_2<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    l_2<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service);

    @GET("v1/social/flagItem/{uid}?type=reportUser")
    l_2<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid, @Query("section") String section);

    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItemWithType(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItemBySection(@Query("section") String section, @Query("type") String type);

    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    l_2<FlapObjectResult<Map<String, Object>>> postReply(
            @Field("oid") String oid,
            @Field("text") String replyText,
            @Field("link") List<MentionLink> mentionLinks,
            @Field("parent") String commentId,
            @Query("force") boolean force
    );

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    l_2<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid, @Field("target") String commentId);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    l_2<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    @GET("v1/social/blocks/{uid}")
    l_2<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

    @GET("v1/social/vote/{uid}")
    l_2<FlapObjectResult> voteItem(@Query("oid") String oid, @Query("vote") String voteIcon);

    @POST("v1/social/like/{uid}")
    l_2<FlapObjectResult> likeItem(@Query("oid") String oid);

    @POST("v1/social/unlike/{uid}")
    l_2<FlapObjectResult> unlikeItem(@Query("oid") String oid);

    @GET("v1/social/share/{uid}")
    l_2<FlapObjectResult<Object>> getShareInfo(@Query("oid") String oid);

    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    l_2<FlapObjectResult<String>> uploadAvatar(@Body RequestBody file);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateApEnabled(@Field("apEnabled") boolean apEnabled);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    l_2<RecommendedBoards> getRecommendedBoards();

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselFavoriteSections(
            @Query("version") int version,
            @Field("sections") List<String> add
    );

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselFavorite(
            @Query("version") int version,
            @Field("sectionId") String sectionId,
            @Field("title") String title,
            @Field("imageURL") String imageUrl
    );

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    l_2<FlapObjectResult> removeCarouselFavoriteSections(
            @Query("version") int version,
            @Field("sections") List<String> remove
    );

    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    l_2<FlapObjectResult> moveCarouselFavorite(
            @Query("version") int version,
            @Field("fromIndex") int fromIndex,
            @Field("toIndex") int toIndex
    );

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    l_2<FavoritesResponse> removeCarouselFavoriteOptOuts(
            @Field("removeSections") Iterable<String> sectionIds
    );

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    l_2<FavoritesResponse> addCarouselFavoriteOptOuts(
            @Field("addSections") Iterable<String> sectionIds
    );

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    l_2<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    @GET("v1/social/sectionSearch/{uid}")
    l_2<ResponseBody> searchSections(
            @Query("q") String q
    );

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    l_2<ResponseBody> searchSectionMedium(
            @Query("q") String rawQuery,
            @Query("see_more") String notificationId
    );

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSection(
            @Query("q") String rawQuery,
            @Query("see_more") String notificationId
    );

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSectionCount(
            @Query("q") String rawQuery,
            @Query("aggregate_result_count") Integer count
    );

    @GET("v1/community/member/{uid}")
    l_2<CommunityListResult> getCommunityMembership(@Query("ownerid") String communityId);

    @GET("v1/community/members/{uid}")
    l_2<ContributorsResponse> getCommunityMembers(@Query("target") String coverSection, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/members/{uid}?filter=experts")
    l_2<ContributorsResponse> getCommunityExperts(@Query("target") String coverSection, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/join/{uid}")
    l_2<CommunityListResult> joinCommunity(@Query("target") String coverSection);

    @GET("v1/community/unjoin/{uid}")
    l_2<CommunityListResult> leaveCommunity(@Query("target") String coverSection);

    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    l_2<CreateMagazineResponse> createMagazine(
            @Field("title") String magazineTitle,
            @Field("description") String magazineDecription,
            @Field("magazineVisibility") String magazineVisibility
    );

    @GET("v1/packages/listPackages/{uid}")
    l_2<ListStoryboardsResponse> listPackages();

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    l_2<FlapObjectResult> moveMagazineAfter(
            @Field("moveId") String movedMagazineSectionId,
            @Field("anchorId") String anchoredMagazineSectionId
    );

    @GET("v1/users/updateFeed/{uid}")
    l_2<ResponseBody> updateFeedSections(@Query("sections") String mutedSectionsStringified);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    l_2<ResponseBody> updateFeedWithOptions(
            @Query("sections") String mutedSectionStringified,
            @Query("wasAutoRefresh") boolean wasAutoRefresh,
            @Query("limit") int numHeadlines,
            @Query("coverSections") String coverSectionsStringified,
            @Query("ngl") boolean bugFixesAndImprovements,
            @QueryMap Map<String, Object> options,
            @Body RequestBody requestBody
    );

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    l_2<ResponseBody> updateFeedPage(
            @Query("sections") String mutedSectionStringified,
            @Query("limit") int numItems,
            @Query(value = "pageKey", encoded = true) String pageKey,
            @Query("ngl") boolean bugFixesAndImprovements);

    @GET("v1/static/contentGuide.json?premium=1")
    l_2<ConfigContentGuide> getContentGuide();

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    l_2<ContentGuideResponse> getSectionContentGuide(@Query("section") String sectionId);

    @GET("v1/static/{fileName}")
    l_2<Response<ResponseBody>> downloadStaticFileWithHeaders(@Path("fileName") String fileName,
                                                              @Header("If-None-Match") String IfNoneMatch,
                                                              @Header("If-Modified-Since") String IfModifiedSince,
                                                              @Query("lang") String lang,
                                                              @Query("locale") String locale,
                                                              @QueryMap Map<String, Object> options);

    @GET("v1/static/{fileName}")
    Call<ResponseBody> downloadStaticFile(@Path("fileName") String fileName,
                                          @Header("If-None-Match") String IfNoneMatch,
                                          @Header("If-Modified-Since") String IfModifiedSince,
                                          @Query("lang") String lang,
                                          @Query("locale") String locale);

    @Multipart
    @PUT
    l_2<Response<ResponseBody>> uploadAdReport(
            @Url String url, @Header("Cookie") Set<String> cookie,
            @Part("screenshot.jpg") RequestBody screenshot,
            @Part("ad.json") RequestBody ad,
            @Part("metadata.json") RequestBody metadata
    );

    @POST("v1/social/flagAd/{uid}")
    l_2<AdReportResponse> flagAd(
            @Query("queryId") String adQueryId,
            @Query("section") String sectionTrackingID,
            @Query("type") String type,
            @Query("needsSignedUrl") boolean needsSignedURL,
            @Body AdReportingBodyFlapWrapper bodyWrapper
    );
}
