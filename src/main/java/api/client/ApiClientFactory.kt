package api.client

import app.identity.UserIdentity
import app.info.AppConfigProvider
import app.info.DisplayInfo
import app.info.LocaleProvider
import app.info.ServerSettings
import network.ApiResultCallAdapterFactory
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Converter
import retrofit2.Retrofit

class ApiClientFactory {
    private val cookieJar: SessionCookieJar = SessionCookieJar()

    /**
     * Creates a new interceptor that adds the common parameters to each request.
     *
     * @param appConfigProvider provides the app identifier
     * @param displayConfigProvider provides the screen size and variant
     * @param localeProvider provides the language and content locale
     * @param flapConfigProvider provides whether server tracing is enabled
     * @param userInfoProvider provides the user ids
     * @return a new interceptor for request
     */
    fun createInterceptor(
        appConfigProvider: AppConfigProvider,
        displayConfigProvider: DisplayInfo,
        localeProvider: LocaleProvider,
        flapConfigProvider: ServerSettings,
        userInfoProvider: UserIdentity
    ): Interceptor {
        return Interceptor { chain ->
            applyCommonParams(
                flapConfigProvider, userInfoProvider,
                localeProvider, displayConfigProvider, appConfigProvider, chain
            )
        }
    }

    /**
     * Creates a new implementation of API interface which related with specific options.
     *
     * @param okHttpClient client whose configuration is extended
     * @param flapConfigProvider provides the base url
     * @param requestLoggerInterceptor interceptor that logs requests
     * @param flapUrlInterceptor interceptor for the service urls
     * @param sharedDataInterceptor interceptor for shared data
     * @param converterFactories converter factories added to Retrofit
     * @return A Retrofit-implementation of the [FlapService] interface.
     */
    fun createApi(
        okHttpClient: OkHttpClient,
        flapConfigProvider: ServerSettings,
        requestLoggerInterceptor: Interceptor,
        flapUrlInterceptor: Interceptor,
        sharedDataInterceptor: Interceptor,
        converterFactories: Set<Converter.Factory>
    ): FlapService {
        val baseUrl: String = flapConfigProvider.getBaseUrl()
        val interceptors = listOf(
            flapUrlInterceptor, sharedDataInterceptor, requestLoggerInterceptor
        )

        // Build the client with the session cookie jar and the interceptors
        val client = okHttpClient.newBuilder()
            .cookieJar(cookieJar).apply {
                interceptors().addAll(interceptors)
            }.build()
        val builder = Retrofit.Builder()
            .client(client)
            .apply {
                // Base url must end with a slash
                if (!baseUrl.endsWith("/")) this.baseUrl("$baseUrl/") else this.baseUrl(baseUrl)

                // Register converter and call adapter factories
                for (converterFactory in converterFactories) {
                    addConverterFactory(converterFactory)
                }
                addCallAdapterFactory(ApiResultCallAdapterFactory())
            }.build().create(FlapService::class.java)
        return builder
    }

    /**
     * Applies the common parameters to the request.
     *
     * @param flapConfigProvider provides whether server tracing is enabled
     * @param userInfoProvider provides the user ids
     * @param localeProvider provides the language and content locale
     * @param displayConfigProvider provides the screen size and variant
     * @param appConfigProvider provides the app identifier
     * @param chain Intercepts okhttp3 request
     * @return the response for the modified request
     */
    private fun applyCommonParams(
        flapConfigProvider: ServerSettings,
        userInfoProvider: UserIdentity,
        localeProvider: LocaleProvider,
        displayConfigProvider: DisplayInfo,
        appConfigProvider: AppConfigProvider,
        chain: Interceptor.Chain
    ): Response {
        // Generate query parameters for request
        val originUrl: HttpUrl = chain.request().url
        val userId = originUrl.queryParameter("userid")
        val jobId = RequestIdGenerator.generateId()

        // Append additional parameters
        val builder = originUrl.newBuilder().apply {
            // Adds lang, locale_cg, screensize, variant and app.
            // Request is also tagged with a jobid and a tuuid.
            if (originUrl.queryParameter("lang") == null) {
                setQueryParameter("lang", localeProvider.getLanguage())
            }
            setQueryParameter("locale_cg", localeProvider.getContentLocale())
            setQueryParameter("screensize", displayConfigProvider.getScreenSize())
            setQueryParameter("variant", displayConfigProvider.getFlippingMode())
            setQueryParameter("app", appConfigProvider.getAppIdentifier())
            if (userId == null) {
                setQueryParameter("userid", userInfoProvider.uid)
            }
            setQueryParameter("jobid", jobId)
            setQueryParameter("tuuid", userInfoProvider.tuuid)
            if (originUrl.pathSegments.indexOf("{uid}") >= 0) {
                val newUid = userId ?: userInfoProvider.uid
                setPathSegment(originUrl.pathSegments.indexOf("{uid}"), newUid)
            }
        }

        // Generate request with headers attached
        val newUrl: HttpUrl = builder.build()
        val request: Request.Builder = chain.request().newBuilder().url(newUrl).apply {
            if (flapConfigProvider.isServerTracingEnabled()) {
                addHeader("jaeger-debug-id", (userInfoProvider.udid + "-" + jobId))
            }
        }
        val newRequest = request.build()
        return chain.proceed(newRequest)
    }
}
