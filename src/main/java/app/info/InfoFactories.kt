/*
 * The device and locale bindings AppComponent calls by name; the module is AppModule.
 */
package app.info

import android.content.Context
import android.content.SharedPreferences

/**
 * Each object here forwards its arguments unchanged to one AppModule method; JvmStatic makes
 * provide callable from Java as a static method.
 */
internal object DisplayInfoFactory {
    @JvmStatic fun provide(displayRepository: DisplayRepository): DisplayInfo = AppModule.provideDisplayInfo(displayRepository)
}

/**
 * Takes two separate preference files, the app settings and the user settings, besides the context
 * and app config.
 */
internal object DisplayRepositoryFactory {
    @JvmStatic
    fun provide(appContext: Context, appConfigProvider: AppConfigProvider, settingsSharedPrefs: SharedPreferences,
                userSettingsSharedPrefs: SharedPreferences): DisplayRepository =
        AppModule.provideDisplayRepository(appContext, appConfigProvider, settingsSharedPrefs, userSettingsSharedPrefs)
}

internal object LocaleProviderFactory {
    @JvmStatic fun provide(localeRepository: LocaleRepository): LocaleProvider = AppModule.provideLocaleProvider(localeRepository)
}

/**
 * The locale repository needs only the settings preferences; LocaleProviderFactory then wraps it
 * as the provider.
 */
internal object LocaleRepositoryFactory {
    @JvmStatic fun provide(settingsSharedPrefs: SharedPreferences): LocaleRepository = AppModule.provideLocaleRepository(settingsSharedPrefs)
}

/**
 * Unlike the other objects in this file, this one is public rather than internal.
 */
object UserAgentProviderFactory {
    @JvmStatic fun provide(appContext: Context, appConfigProvider: AppConfigProvider): UserAgentProvider =
        AppModule.provideUserAgentProvider(appContext, appConfigProvider)
}
