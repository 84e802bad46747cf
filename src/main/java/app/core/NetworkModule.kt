/*
 * Builds the networking pieces: an interceptor that rewrites each outgoing request's URL and
 * headers from injected providers, an OkHttp client, and a JSON converter factory.
 * createInterceptor wraps addCommonHeaders in a lambda, so the providers are queried again on
 * every request instead of once at creation. The resulting interceptor can be passed in the list
 * given to createClient.
 */
package app.core

import app.identity.UserIdentity
import app.info.AppConfigProvider
import app.info.DisplayInfo
import app.info.LocaleProvider
import app.info.UserAgentProvider
import app.json.settings.JsonSettings
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Converter

object NetworkModule {

    private fun addCommonHeaders(
        webConfigProvider: UserAgentProvider,
        localeConfigProvider: LocaleProvider,
        displayConfigProvider: DisplayInfo,
        userInfoProvider: UserIdentity,
        appConfigProvider: AppConfigProvider,
        chain: Interceptor.Chain
    ): Response {
        val oldHttpUrl = chain.request().url
        val httpUrlBuilder = oldHttpUrl.newBuilder()

        // A locale already present in the request is kept; only when absent is the provider's
        // locale appended.
        if (oldHttpUrl.queryParameter("locale") == null) {
            httpUrlBuilder.addQueryParameter("locale", localeConfigProvider.getLocale())
        }

        // Unlike locale, device, udid and ver are appended unconditionally, so a URL already
        // carrying one of these names gets a second value.
        httpUrlBuilder.addQueryParameter("device", displayConfigProvider.getRepositoryKey())

        httpUrlBuilder.addQueryParameter("udid", userInfoProvider.udid)

        if (appConfigProvider.isFlipster()) {
            httpUrlBuilder.addQueryParameter("flipster", "1")
        }

        httpUrlBuilder.addQueryParameter("ver", appConfigProvider.getVersionTag())

        val newHttpUrl = httpUrlBuilder.build()

        val requestBuilder = chain.request().newBuilder().url(newHttpUrl)

        // The User-Agent header is replaced only when the provider returns non-null; otherwise the
        // original header stays.
        webConfigProvider.getUserAgent()
            ?.let { requestBuilder.header("User-Agent", it) }

        return chain.proceed(requestBuilder.build())
    }

    fun createInterceptor(
        appConfigProvider: AppConfigProvider,
        localeConfigProvider: LocaleProvider,
        displayConfigProvider: DisplayInfo,
        webConfigProvider: UserAgentProvider,
        userInfoProvider: UserIdentity
    ): Interceptor {
        return Interceptor { addCommonHeaders(
            webConfigProvider,
            localeConfigProvider,
            displayConfigProvider,
            userInfoProvider,
            appConfigProvider,
            it
        ) }
    }

    fun createClient(networkInterceptors: List<Interceptor>): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Network interceptors run once per network hop, so redirected requests also receive these
        // parameters.
        builder.networkInterceptors().addAll(networkInterceptors)
        return builder.build()
    }

    fun createJsonConverterFactory(): Converter.Factory {
        // The converter reuses the shared JsonSettings.json configuration and labels request
        // bodies application/json.
        val mediaType = "application/json".toMediaType()
        return JsonSettings.json.asConverterFactory(mediaType)
    }
}
