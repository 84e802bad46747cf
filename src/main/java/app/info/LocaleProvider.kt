/*
 * Locale strings for content selection, the app locale and the system language.
 */
package app.info

interface LocaleProvider {

    fun getContentLocale(): String

    fun getLocale(): String

    fun getLanguage(): String

}
