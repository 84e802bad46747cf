/*
 * Factory functions that build the info repositories and expose them through narrower interfaces.
 * provideDisplayInfo and provideLocaleProvider return the same instance they are given, so callers
 * build the repository first and pass it in to share one object.
 */
package app.info

import android.content.Context
import android.content.SharedPreferences

object AppModule {

    internal fun provideDisplayInfo(displayRepository: DisplayRepository): DisplayInfo {
        return displayRepository
    }

    /**
     * The first SharedPreferences is read for the app mode override and the second for the layout
     * toggle. Swapping them changes which keys are found.
     */
    internal fun provideDisplayRepository(
        appContext: Context,
        appConfigProvider: AppConfigProvider,
        settingsSharedPrefs: SharedPreferences,
        userSettingsSharedPrefs: SharedPreferences
    ): DisplayRepository {
        return DisplayRepository(appContext, appConfigProvider, settingsSharedPrefs, userSettingsSharedPrefs)
    }

    internal fun provideLocaleProvider(localeRepository: LocaleRepository): LocaleProvider {
        return localeRepository
    }

    internal fun provideLocaleRepository(settingsSharedPrefs: SharedPreferences): LocaleRepository {
        return LocaleRepository(settingsSharedPrefs)
    }

    internal fun provideUserAgentProvider(
        appContext: Context,
        appConfigProvider: AppConfigProvider
    ): UserAgentProvider {
        return WebViewUserAgentProvider(appContext, appConfigProvider)
    }

}
