/*
 * Loads the content-guide config from the static file cache and keeps the latest usable guide's
 * editions in shared fields. fetchContentGuide decodes each loaded file into an Optional, then
 * updates editions and currentEdition and emits on guideSubject, but only when a guide is present.
 * Locale and language overrides live in settings preferences and fall back to app or device
 * defaults when cleared.
 */
package flipboard.service

import android.util.Log

import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition

import flipboard.util.FlipLog

import app.di.LocaleManager

import serialization.BinaryDecoder

import io.reactivex.rxjava3.core.Observable
import rx.ConflatedState
import reactive.Optional

import java.util.Locale

object ContentGuideStore {
    /**
     * Emits a ContentGuideUpdate only when fetchContentGuide loads a guide with sections and
     * editions; empty results emit nothing.
     */
    @JvmStatic
    val guideSubject = ConflatedState<ContentGuideUpdate>()

    @JvmStatic
    fun fetchContentGuide(): Observable<Optional<ConfigContentGuide>> {
        return StaticFileCache.getOrCreate(StaticFileInfo.CONTENT_GUIDE).load()
            .map {
                // A result that is not a ByteContentFile, or has null bytes, yields a null guide
                // and an empty Optional.
                val bytes = (it as? ByteContentFile)?.fileBytes
                val guide = bytes?.let { bytes ->
                    BinaryDecoder.decode(bytes, ConfigContentGuide::class.java)
                }
                // A guide without sections or editions counts as missing
                Optional(if (guide?.sections?.isNullOrEmpty() == false && guide?.editions?.isNullOrEmpty() == false) guide else null)
            }
            .doOnNext {
                val guide = it.get()
                if (guide != null) {
                    // Set before the emit, so subscribers reading editions or currentEdition
                    // already see this guide's values.
                    editions = guide.editions
                    // Takes the first edition flagged current, or null if none is flagged.
                    currentEdition = editions.firstOrNull { edition -> edition.currentEdition }
                    guideSubject.emit(ContentGuideUpdate(guide))
                }
            }
            .doOnError { throwable ->
                val fileLog = StaticFileCache.logger
                if (fileLog.isEnabled()) {
                    // The tag is FlipLog.tag alone for the main logger, otherwise suffixed with
                    // the logger's name.
                    Log.d(
                        if (fileLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + fileLog.name,
                        "[${StaticFileInfo.CONTENT_GUIDE.filename}] Error parsing file",
                        throwable
                    )
                }
            }
    }

    /**
     * Returns the previously set Locale or else the app locale.
     */
    @JvmStatic
    val locale: String
        get() = SettingsPrefs.settingsPrefs.getString("content_guide_locale", null) ?: LocaleManager.effectiveLocale

    @JvmStatic
    val language: String
        get() = SettingsPrefs.settingsPrefs.getString("content_guide_language", null) ?: Locale.getDefault().language

    /**
     * Stays empty until a fetch yields a guide, and is not reset when a later fetch finds none.
     */
    var editions: List<ConfigEdition> = emptyList()

    @JvmStatic
    var currentEdition: ConfigEdition? = null

    @JvmStatic
    fun setLocale(locale: String) {
        SettingsPrefs.settingsPrefs.edit().apply {
            // The sentinel removes the stored override rather than saving it, so locale falls back
            // to LocaleManager.effectiveLocale.
            if (locale == "use_system_default") {
                remove("content_guide_locale")
            } else {
                putString("content_guide_locale", locale)
            }
        }.apply()
    }

    @JvmStatic
    fun setLanguage(language: String) {
        SettingsPrefs.settingsPrefs.edit().apply {
            if (language == "use_system_default") {
                remove("content_guide_language")
            } else {
                putString("content_guide_language", language)
            }
        }.apply()
    }
}
