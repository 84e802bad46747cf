/*
 * The content-API bindings AppComponent calls by name; the module is ApiClientFactory.
 */
package app.api

import api.client.ApiClientFactory
import api.client.FlapService
import app.identity.UserIdentity
import app.info.AppConfigProvider
import app.info.DisplayInfo
import app.info.LocaleProvider
import app.info.ServerSettings
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter

/**
 * Binds the content-API service. Every argument passes unchanged to the module's createApi, which
 * builds the service. The object keeps no state of its own.
 */
object FlapServiceFactory {
    /**
     * JvmStatic lets Java callers call provide on the class directly. JvmSuppressWildcards makes
     * the converter set's Java type Set<Converter.Factory> instead of Set<? extends
     * Converter.Factory>.
     */
    @JvmStatic
    fun provide(module: ApiClientFactory, okHttpClient: OkHttpClient, serverSettings: ServerSettings,
                requestLoggerInterceptor: Interceptor, flapUrlInterceptor: Interceptor,
                sharedDataInterceptor: Interceptor, converterFactories: Set<@JvmSuppressWildcards Converter.Factory>): FlapService =
        module.createApi(okHttpClient, serverSettings, requestLoggerInterceptor, flapUrlInterceptor, sharedDataInterceptor, converterFactories)
}

/** The interceptor that adds the common query parameters (lang, locale_cg, screensize, userid ...). */
object UserStoreInterceptorFactory {
    /**
     * Like the service binding: the five inputs go unchanged to the module's createInterceptor,
     * which builds the returned interceptor.
     */
    @JvmStatic
    fun provide(module: ApiClientFactory, appConfigProvider: AppConfigProvider, displayInfo: DisplayInfo,
                localeProvider: LocaleProvider, serverSettings: ServerSettings, userIdentity: UserIdentity): Interceptor =
        module.createInterceptor(appConfigProvider, displayInfo, localeProvider, serverSettings, userIdentity)
}
