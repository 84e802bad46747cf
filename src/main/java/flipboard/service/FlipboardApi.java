/*
 * Declares the Retrofit endpoints for the Flipboard backend: account and login, boards, magazines,
 * social actions, carousel favorites, search, communities, feed updates, static files and ad
 * reports. Each method describes exactly one HTTP request. Its annotations fix the verb and
 * relative path, and each parameter becomes a query, form field, header, path segment, multipart
 * part or body. Every method but downloadStaticFile returns an RxJava Observable of the decoded
 * reply; that one returns a Retrofit Call. Paths such as updateAccountProfile, updateBoard,
 * sectionSearch, updateFeed and flagItem are shared by methods that differ only in which
 * parameters they send, and Retrofit leaves out null query, field and header values.
 */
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

import io.reactivex.rxjava3.core.Observable;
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

    /**
     * The static headers declare the body as deflate-compressed form data, and Retrofit sends the
     * RequestBody bytes unchanged, so the caller must hand in state that is already compressed.
     * The userid and revision are appended after the fixed type=user query, and a null revision is
     * left out.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long user, @Query(value = "revision") Integer revision, @Body RequestBody zipState);

    /**
     * Both passwords travel as form fields in the POST body rather than in the URL; Retrofit skips
     * a null field, so a null old password would send only newPassword.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(
            @Field(value = "password") String oldPassword,
            @Field(value = "newPassword") String newPassword);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    /**
     * updateAccountPrivacy, updateMeldeTorFederation, updateAccountProfileDetails and
     * updateApEnabled all post to the same updateAccountProfile path and differ only in their
     * fields; a primitive boolean is always sent, as "true" or "false".
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateAccountPrivacy(@Field(value = "privateProfile") boolean isProfilePrivate);

    /**
     * Builds the same request as updateApEnabled further down: a single apEnabled field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateMeldeTorFederation(@Field(value = "apEnabled") boolean apEnabled);

    /**
     * Null strings are omitted, so only the profile values being changed need to be given; e.g.
     * realName "New Name" with the other strings null posts
     * realName=New+Name&generateUsername=false, since the primitive generateUsername is always
     * present.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateAccountProfileDetails(
            @Field(value = "realName") String realNameToChangeTo,
            @Field(value = "image") String imageURLToChangeTo,
            @Field(value = "description") String descriptionToChangeTo,
            @Field(value = "username") String usernameToChangeTo,
            @Field(value = "generateUsername") boolean generateUsername
    );

    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * The email argument is sent under the field name username, and forgetCurrentAccount is a
     * boxed Boolean, so passing null drops that field entirely instead of sending false.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(
            @Field(value = "username") String email,
            @Field(value = "password") String password,
            @Field(value = "forgetCurrentAccount") Boolean forgetAccount
    );

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(
            @Field(value = "service") String service,
            @Field(value = "access_token") String accessToken,
            @Field(value = "tokenType") String tokenType
    );

    /**
     * Unlike most calls here, these two pass the email and token as query parameters on a POST,
     * and the login path ends in a fixed 0 rather than {uid}.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(
            @Query("email") String email,
            @Query("token") String token
    );

    /**
     * encoded = true keeps slashes in authEndpoint, so a value like "v1/service/login" expands
     * into several path segments before the trailing {uid}. Each credential map entry becomes a
     * form field, followed by password; Retrofit rejects a null map, key or value in a FieldMap
     * with an exception when the request is built.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    Observable<UserInfo> loginWithEndpoint(
            @Path(value = "authEndpoint", encoded = true) String authEndpoint,
            @FieldMap Map<String, String> credentials,
            @Field(value = "password") String password
    );

    /**
     * Same credential-map form as loginWithEndpoint but on a fixed path, with the login service
     * named in its own field.
     */
    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    Observable<UserInfo> xauthLogin(
            @FieldMap Map<String, String> credentials,
            @Field(value = "password") String password,
            @Field(value = "loginService") String loginService
    );

    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> loginWithSso(
            @Field(value = "service") String service,
            @Field(value = "access_token") String accessToken,
            @Field(value = "tokenType") String tokenType,
            @Field(value = "api_server_url") String apiServerURL
    );

    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query(value = "revision") Integer revision);

    /**
     * The fixed query asks for user states and a refresh; revisions is a primitive int and so is
     * always sent, e.g. revisions=0.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query(value = "revisions") int revisions);

    /**
     * The SL-Token value goes in a request header, not in the form body, and a null token omits
     * the header.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(
            @Field(value = "email") String email,
            @Field(value = "realName") String realName,
            @Field(value = "password") String password,
            @Field(value = "image") String userImage,
            @Field(value = "from") String from,
            @Header(value = "SL-Token") String token
    );

    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> connectWithSso(
            @Field(value = "service") String service,
            @Field(value = "access_token") String accessToken,
            @Field(value = "tokenType") String tokenType,
            @Field(value = "api_server_url") String apiServerURL
    );

    /**
     * A list query repeats its key once per element: ["a","b"] gives boardId=a&boardId=b, and an
     * empty list adds no boardId at all.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(
            @Query("boardId") List<String> boardIds
    );

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards();

    /**
     * Unlike deleteBoards, ids is one pre-joined string sent under a single boardIds key, so the
     * caller does the joining.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardsByIds(@Query("boardIds") String ids);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /**
     * createBoardWithTopic and createBoard use the same createBoard path, the first as a GET with
     * query parameters and the second as a form POST; in both, each addSection element becomes its
     * own repeated parameter.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithTopic(
            @Query(value = "title") String title,
            @Query(value = "rootTopic") String topic,
            @Query(value = "addSection") List<String> sectionIds);

    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(
            @Field(value = "title") String title,
            @Field(value = "description") String description,
            @Field(value = "addSection") List<String> sectionIds);

    /**
     * Each updateBoard method below is a GET on the same path. It carries boardId and a primitive
     * int version, which is always sent, plus the add or remove values for one kind of change.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addSectionToBoard(
            @Query(value = "boardId") String boardId,
            @Query(value = "addSection") String sectionId,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addMagazinesToBoard(
            @Query(value = "boardId") String boardId,
            @Query(value = "addMagazines") List<String> addMagazines,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardDetails(
            @Query(value = "boardId") String boardId,
            @Query(value = "title") String title,
            @Query(value = "description") String description,
            @Query(value = "version") int version
    );

    /**
     * Either exclusion list may be empty or null, which leaves that key out, so one call can add
     * exclusions, remove them or only change the ranking; a null ranking is omitted.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusions(
            @Query(value = "boardId") String boardId,
            @Query(value = "addExclusion") List<String> addExclusion,
            @Query(value = "removeExclusion") List<String> removeExclusion,
            @Query(value = "ranking") String ranking,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSection(
            @Query(value = "boardId") String boardId,
            @Query(value = "removeSection") String sectionId,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardExclusion(
            @Query(value = "boardId") String boardId,
            @Query(value = "addExclusion") String exclusionId,
            @Query(value = "version") int version
    );

    /**
     * One request both removes the given sections and adds the given exclusions; e.g. remove
     * ["s1"] with exclude ["s1"] sends removeSection=s1&addExclusion=s1.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSections(
            @Query(value = "boardId") String boardId,
            @Query(value = "removeSection") List<String> sectionRemoveIds,
            @Query(value = "addExclusion") List<String> sectionExclusionIds,
            @Query(value = "version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(
            @Query(value = "boardId") String boardId,
            @Query(value = "addSection") List<String> sectionAddIds,
            @Query(value = "removeSection") List<String> sectionRemoveIds,
            @Query(value = "version") int version
    );

    // records, or undoes, a negative preference for an entity
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(
            @Query("type") String type,
            @Query("entity") String entity,
            @Query("context") String context,
            @Query("ts") long timestamp,
            @Query("undo") boolean undo
    );

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(
            @Query("username") String desiredUsername
    );

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(
            @Query("email") String email
    );

    // gets the magazines of an owner
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(
            @Query("ownerid") String userId);

    // gets contributors for a magazine
    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(
            @Query("sectionid") String sectionId);

    ///////////////////////////////////////////////////////////////////////////
    // Curators (magazines)
    ///////////////////////////////////////////////////////////////////////////

    // get all magazines the user contributes to
    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(
            @Query("contributorid") String contributorId);


    // edit a magazine meta data
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazine(
            @Query("target") String target,
            @Query(value = "value") String magazineVisibility,
            @Query(value = "value") String title,
            @Query(value = "value") String description,
            @Query(value = "value") boolean magazineContributorsCanInviteOthers);

    /**
     * The fixed key=magazinePinnedItem pairs with the value query appended after target.
     * editMagazine above relies on the same pairing: its four fixed keys come first and its four
     * value parameters are appended in declaration order, so a null title would drop one value and
     * shift the rest out of step with their keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> setMagazinePinnedItem(
            @Query("target") String target,
            @Query(value = "value") String id);


    /**
     * The fixed nostream=1 and flushCache=1 queries come before sections, and the reply is decoded
     * whole into a FeedItemStream rather than returned as a raw body like the other updateFeed
     * calls.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> updateFeedNoStream(
            @Query("sections") String sections
    );

    /**
     * Latitude and longitude are primitives and always sent, alongside the fixed pageKey=local.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLists(
            @Query("lat") double latitude,
            @Query("lon") double longitude
    );

    ///////////////////////////////////////////////////////////////////////////
    // Commentary
    ///////////////////////////////////////////////////////////////////////////

    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult<FeedItem>> getCommentary(@Query("oid") List<String> oids, @Query("global") boolean includeGlobal);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult<FeedItem>> getComments(@Query("oid") String oid);

    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    /**
     * The leading slash makes these two paths absolute, so Retrofit resolves them from the host
     * root and drops any path the base URL carries, unlike the relative paths elsewhere.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsers();

    /**
     * Each vararg id becomes its own edu_id parameter; calling with no ids sends the same request
     * as getEduUsers.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersByIds(@Query("edu_id") String... eduUserIds);


    /**
     * The object ids go in a form-encoded POST body as repeated oid fields rather than in the
     * query string.
     */
    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    Observable<CommentaryResult<FeedItem>> getActivityFeed(
            @Field("oid") List<String> oids
    );

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getThanksLists(@Query("pageKey") String pageKey);

    @FormUrlEncoded
    @POST("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> addBookmark(@Field("oid") String oid, @Field("userid") String userId);

    /**
     * Retrofit allows form fields only on methods that have a body, so this DELETE counterpart of
     * addBookmark sends oid and userid in the query string.
     */
    @DELETE("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> removeBookmark(@Query("oid") String oid, @Query("userid") String userId);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

    /**
     * The last argument is sent under the literal field name event_data.rootTopic, and null
     * fields, such as a missing image URL, are omitted.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String firstImg, @Field("createAction") String createAction, @Field("event_data.rootTopic") String flurryTopic);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    /**
     * followUsers, unfollowUser, blockUsers and unblockUsers take a list so that several users can
     * be handled in one request, with each id repeated under serviceUserid.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUser(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service);

    /**
     * reportUser fixes type=reportUser in the path string. The other flagItem variants send type
     * as a parameter and differ only in which optional queries they include, with null ones left
     * out.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid, @Query("section") String section);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithType(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemBySection(@Query("section") String section, @Query("type") String type);

    /**
     * Text, mentions and parent go in the form body while force stays a query parameter. Each
     * MentionLink is turned into a string by the installed string converter, falling back to
     * toString, and is sent as its own link field.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> postReply(
            @Field("oid") String oid,
            @Field("text") String replyText,
            @Field("link") List<MentionLink> mentionLinks,
            @Field("parent") String commentId,
            @Query("force") boolean force
    );

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid, @Field("target") String commentId);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

    /**
     * The vote string is sent as given; voting is a GET, while like and unlike are POSTs that
     * carry only a query.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteItem(@Query("oid") String oid, @Query("vote") String voteIcon);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid);

    /**
     * getShareInfo and share below build the identical GET on share with one oid query; only the
     * method names differ.
     */
    @GET("v1/social/share/{uid}")
    Observable<FlapObjectResult<Object>> getShareInfo(@Query("oid") String oid);

    // shares (boosts) the item on its service
    @GET("v1/social/share/{uid}")
    Observable<FlapObjectResult<Object>> share(@Query("oid") String oid);

    /**
     * The avatar RequestBody is posted as the raw body, so its media type is the one the caller
     * set on it.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody file);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateApEnabled(@Field("apEnabled") boolean apEnabled);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * Both addCarouselFavorite methods post to one path with the favorites version in the query.
     * This one sends a list of section ids; the next sends a single section with its title and
     * image URL.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavoriteSections(
            @Query("version") int version,
            @Field("sections") List<String> add
    );

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorite(
            @Query("version") int version,
            @Field("sectionId") String sectionId,
            @Field("title") String title,
            @Field("imageURL") String imageUrl
    );

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavoriteSections(
            @Query("version") int version,
            @Field("sections") List<String> remove
    );

    /**
     * Both indexes and the version are primitive ints, so all three are always sent.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(
            @Query("version") int version,
            @Field("fromIndex") int fromIndex,
            @Field("toIndex") int toIndex
    );

    /**
     * The two opt-out calls share one path; Retrofit accepts any Iterable for a field and repeats
     * removeSections or addSections once per element.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> removeCarouselFavoriteOptOuts(
            @Field("removeSections") Iterable<String> sectionIds
    );

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> addCarouselFavoriteOptOuts(
            @Field("addSections") Iterable<String> sectionIds
    );

    /**
     * localTime is a long and is sent as its decimal value.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * The sectionSearch variants without nostream=true return the raw ResponseBody, which the
     * caller must parse and close; the nostream=true ones are decoded into a SearchResultStream by
     * the converter.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSections(
            @Query("q") String q
    );

    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> sectionSearchByType(
            @Query("q") String q,
            @Query("categories") String type
    );

    @GET("v1/social/sectionSearch/{uid}?nostream=true")
    Observable<SearchResultStream> sectionSearchSeeMore(
            @Query("q") String q,
            @Query("see_more") String type
    );

    /**
     * categories=medium2 is fixed in the path string, and the second argument is sent under
     * see_more.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionMedium(
            @Query("q") String rawQuery,
            @Query("see_more") String notificationId
    );

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSection(
            @Query("q") String rawQuery,
            @Query("see_more") String notificationId
    );

    /**
     * count is a boxed Integer, so null drops aggregate_result_count.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionCount(
            @Query("q") String rawQuery,
            @Query("aggregate_result_count") Integer count
    );

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembership(@Query("ownerid") String communityId);

    /**
     * getCommunityExperts differs only by the fixed filter=experts; limit is always sent and a
     * null pageKey is omitted.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityMembers(@Query("target") String coverSection, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityExperts(@Query("target") String coverSection, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String coverSection);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunity(@Query("target") String coverSection);

    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(
            @Field("title") String magazineTitle,
            @Field("description") String magazineDecription,
            @Field("magazineVisibility") String magazineVisibility
    );

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfter(
            @Field("moveId") String movedMagazineSectionId,
            @Field("anchorId") String anchoredMagazineSectionId
    );

    /**
     * updateFeedSections and getRelatedStories send the same GET with one sections value and leave
     * the raw body to the caller.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> updateFeedSections(@Query("sections") String mutedSectionsStringified);

    // the stream of the "more stories" section of an item
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sectionId);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedWithOptions(
            @Query("sections") String mutedSectionStringified,
            @Query("wasAutoRefresh") boolean wasAutoRefresh,
            @Query("limit") int numHeadlines,
            @Query("coverSections") String coverSectionsStringified,
            @Query("ngl") boolean bugFixesAndImprovements,
            @QueryMap Map<String, Object> options,
            @Body RequestBody requestBody
    );

    /**
     * pageKey is marked encoded, so it goes into the URL as given: a key already holding %2F stays
     * %2F rather than becoming %252F.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedPage(
            @Query("sections") String mutedSectionStringified,
            @Query("limit") int numItems,
            @Query(value = "pageKey", encoded = true) String pageKey,
            @Query("ngl") boolean bugFixesAndImprovements);

    /**
     * The static file path carries the fixed premium=1 query and no {uid}.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuide();

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String sectionId);

    /**
     * Wrapping the body in Response exposes the status and headers, so a 304 answer to
     * If-None-Match or If-Modified-Since can be told apart, and body() is null for non-2xx codes.
     * fileName is not marked encoded, so a slash in it is escaped rather than opening a new path
     * segment.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> downloadStaticFileWithHeaders(@Path("fileName") String fileName,
                                                              @Header("If-None-Match") String IfNoneMatch,
                                                              @Header("If-Modified-Since") String IfModifiedSince,
                                                              @Query("lang") String lang,
                                                              @Query("locale") String locale,
                                                              @QueryMap Map<String, Object> options);

    /**
     * Same request without the options map, returned as a Call that the caller must execute or
     * enqueue itself; for non-2xx codes the body comes back through errorBody.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> downloadStaticFile(@Path("fileName") String fileName,
                                          @Header("If-None-Match") String IfNoneMatch,
                                          @Header("If-Modified-Since") String IfModifiedSince,
                                          @Query("lang") String lang,
                                          @Query("locale") String locale);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdReport(
            @Url String url, @Header("Cookie") Set<String> cookie,
            @Part("screenshot.jpg") RequestBody screenshot,
            @Part("ad.json") RequestBody ad,
            @Part("metadata.json") RequestBody metadata
    );

    /**
     * The wrapper is serialized as the request body by the configured converter, while the ad
     * query id, section, type and needsSignedUrl flag go in the query.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(
            @Query("queryId") String adQueryId,
            @Query("section") String sectionTrackingID,
            @Query("type") String type,
            @Query("needsSignedUrl") boolean needsSignedURL,
            @Body AdReportingBodyFlapWrapper bodyWrapper
    );
}
