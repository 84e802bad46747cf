/*
 * Declares the Retrofit endpoints of the issue tracker's REST API: create an issue, read one,
 * search users, fetch a section by URL, and upload diagnostic files to an issue. Create, search
 * and upload return RxJava types, while issue lookup and section fetch are suspend functions for
 * coroutine callers. Relative paths resolve against the base URL set where the service is built.
 * In the upload, each part name breaks into the Content-Disposition header to set a filename, and
 * Retrofit skips any part whose argument is null.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import okhttp3.RequestBody
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface BugbotService {

    /**
     * The issue is serialized by the converter on the Retrofit instance and sent as UTF-8 JSON;
     * the response carries the new issue's key.
     */
    @POST("issue")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /**
     * The key is given without its project prefix: for issueKey "123" the path becomes
     * issue/FL-123.
     */
    @GET("issue/FL-{issueKey}")
    suspend fun getIssue(@Path("issueKey") issueKey: String): Issue

    /**
     * The path already carries an empty username parameter, and Retrofit appends query=<text>
     * after it, so both go out together.
     */
    @GET("user/search?username=")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    @GET
    suspend fun fetchSelectedSection(@Url url: String): SelectedSection?

    @Multipart
    @POST("issue/{issueIdOrKey}/attachments")
    @Headers("X-Atlassian-Token: no-check")
    fun uploadAttachments(@Path("issueIdOrKey") issueIdOrKey: String,
                          @Part("file\"; filename=\"history.json") history: RequestBody?,
                          @Part("file\"; filename=\"selectedSection.json") selectedSection: RequestBody?,
                          @Part("file\"; filename=\"itemsOnPage.json") itemsOnPage: RequestBody?,
                          @Part("file\"; filename=\"userState.json") userState: RequestBody?,
                          @Part("file\"; filename=\"appSharedPrefs.json") appSharedPrefs: RequestBody?,
                          @Part("file\"; filename=\"userSharedPrefs.json") userSharedPrefs: RequestBody?,
                          @Part("file\"; filename=\"favorites.json") favorites: RequestBody?,
                          @Part("file\"; filename=\"apiRequests.json") requests: RequestBody?,
                          @Part("file\"; filename=\"adRequests.json") adRequests: RequestBody?,
                          @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody?,
                          @Part("file\"; filename=\"experiments.txt") experiments: RequestBody?,
                          @Part("file\"; filename=\"networkInfo.json") networkInfo: RequestBody?,
                          @Part("file\"; filename=\"config.json") config: RequestBody?,
                          @Part("file\"; filename=\"logcat.txt") logcat: RequestBody?): Completable
}
