/*
 * Resolves locale strings from settings overrides with fallbacks: content locale falls back to the
 * app locale, which falls back to the stored system default.
 */
package app.info

import android.content.SharedPreferences
import java.util.Locale

/**
 * Detects locale
 */
internal class LocaleRepository(
    private val settingsSharedPrefs: SharedPreferences,
) : LocaleProvider {

    override fun getContentLocale(): String {
        return settingsSharedPrefs.getString("content_guide_locale", null) ?: getLocale()
    }

    fun getLocaleOverride(): String? {
        return settingsSharedPrefs.getString("locale_override", null)
    }

    override fun getLocale(): String {
        return getLocaleOverride() ?: defaultLocale
    }

    override fun getLanguage(): String {
        return Locale.getDefault().language
    }

    companion object {
        /**
         * Read once when the class loads, so getLocale misses later system locale changes, unlike
         * getLanguage.
         */
        private var defaultLocale = Locale.getDefault().toString()
    }
}
