/*
 * The network bindings AppComponent calls by name; the modules are NetworkModule and AppStartup.
 */
package app.network

import android.app.Application
import app.core.AppStartup
import app.core.NetworkModule
import app.identity.UserIdentity
import app.info.AppConfigProvider
import app.info.DisplayInfo
import app.info.LocaleProvider
import app.info.UserAgentProvider
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter

/**
 * Each object exposes a JvmStatic provide for Java callers and hands the work unchanged to
 * AppStartup or NetworkModule.
 */
object InterceptorsFactory {
    @JvmStatic fun provide(): List<Interceptor> = AppStartup.getInterceptors()
}

object OkHttpClientFactory {
    /**
     * JvmSuppressWildcards keeps the Java parameter type as List<Interceptor> rather than a
     * wildcard list, the same type InterceptorsFactory returns.
     */
    @JvmStatic fun provide(networkInterceptors: List<@JvmSuppressWildcards Interceptor>): OkHttpClient = NetworkModule.createClient(networkInterceptors)
}

object ConverterFactoryProvider {
    @JvmStatic fun provide(): Converter.Factory = NetworkModule.createJsonConverterFactory()
}

/** The interceptor that adds locale, device, udid, ver (and flipster) and the User-Agent. */
object FeedStoreInterceptorFactory {
    /**
     * Builds the request interceptor from the config, locale, display, user-agent and identity
     * bindings made by the info and identity factories.
     */
    @JvmStatic
    fun provide(appConfigProvider: AppConfigProvider, localeProvider: LocaleProvider, displayInfo: DisplayInfo,
                userAgentProvider: UserAgentProvider, userIdentity: UserIdentity): Interceptor =
        NetworkModule.createInterceptor(appConfigProvider, localeProvider, displayInfo, userAgentProvider, userIdentity)
}

object StartupConfigFactory {
    /**
     * Returns the start-up function itself; it runs later, when called with the Application.
     */
    @JvmStatic fun provide(): (Application) -> Unit = AppStartup.getInitializer()
}
