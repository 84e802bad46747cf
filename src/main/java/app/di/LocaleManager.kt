/*
 * Tracks the app's locale: the system locale recorded at startup and an optional override string
 * kept in the settings preferences, with effectiveLocale preferring the override.
 * applyLocaleOverride reads the stored override, makes it the JVM default and returns a context
 * reconfigured for it. showLocalePicker and the custom-entry dialog only write the preference and
 * invoke a callback when the value actually changes; applying it is left to the caller. Cancelling
 * or submitting blank input in the custom dialog reopens the picker.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import app.ads2.setTitleUpperCase
import dialog.AlertDialogBuilder
import app.util.LazyDelegateFactory
import app.util.nullIfBlank
import app.util2.AndroidUtils
import app.util2.PreferenceDelegates
import flipboard.core.R
import flipboard.service.SettingsPrefs
import java.util.Locale

object LocaleManager {
    /**
     * Entries use the Locale.toString() form (language_REGION) so they can be matched against
     * defaultLocale, and they appear in the picker in this order.
     */
    private val supportedLocales: Array<String> = arrayOf(
        "en_US_beta", "en_US",
        "en_CA",
        "en_GB",
        "en_AU",
        "fr_FR",
        "de_DE",
        "es_ES",
        "it_IT",
        "nl_NL",
        "pt_BR",
        "pt_PT",
        "ja_JP",
        "ko_KR",
        "zh_TW",
        "zh_HK",
        "zh_CN",
    )

    /**
     * Holds "en_US" until applyLocaleOverride records the real system locale.
     */
    var defaultLocale = Locale.US.toString()
        private set

    private val LOCALE_OVERRIDE = LazyDelegateFactory.lazyProperty {
        PreferenceDelegates.stringPref(
            SettingsPrefs.getSettingsPrefs(),
            "locale_override",
            null,
        )
    }

    /**
     * Backed by the "locale_override" string preference, the same key parseLocaleOverride reads;
     * null means no override.
     */
    var currentLocaleOverride by LOCALE_OVERRIDE

    @JvmStatic
    val effectiveLocale: String
        get() = currentLocaleOverride ?: defaultLocale

    /**
     * Parse a user's locale override, if present.
     * @return the override locale, or null if no override exists. Throws if the stored locale override is malformed.
     */
    private fun parseLocaleOverride(settingsSharedPrefs: SharedPreferences): Locale? {
        return settingsSharedPrefs.getString("locale_override", null)?.let {
            // For example, "pt_BR" gives Locale("pt", "BR"), and in "en_US_beta" anything after
            // the second part is ignored.
            val parts = it.split('_')
            Locale(parts[0], parts[1])
        }
    }

    /** Whether the app has an edition of its own for the system locale (one of [supportedLocales]). */
    @JvmStatic
    fun hasOwnLocale(): Boolean = supportedLocales.contains(defaultLocale)

    @JvmStatic
    fun isSystemLanguageEnglish(): Boolean {
        // Only language codes are compared, so en_GB and en_US both count. The JVM default may
        // already have been replaced by an applied override.
        val systemLanguage = Locale.getDefault().language
        val englishLanguage = Locale.ENGLISH.language
        return systemLanguage == englishLanguage
    }

    private fun showCustomLocaleDialog(
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
    ) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input)

        val dialog = AlertDialogBuilder(context)
            .setTitleUpperCase("Enter custom locale override")
            .setView(view)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                val enteredLabel = editText.text.toString().trim().nullIfBlank()?.let {
                    // A bare language code is expanded by repeating it as the region, so "fr"
                    // becomes "fr_FR", while "fr_CA" is kept as typed.
                    val parts = it.split("_")
                    // allow raw language code
                    if (parts.size == 1) {
                        val languageCode = parts[0]
                        val regionCode = languageCode.uppercase(Locale.ROOT)
                        "${languageCode}_$regionCode"
                    } else {
                        it
                    }
                }
                // Blank input returns to the picker rather than clearing the override.
                if (enteredLabel == null) {
                    showLocalePicker(context, onLocaleOverrideChanged)
                } else {
                    // The callback fires only on a real change, so re-entering the current value
                    // does nothing.
                    if (currentLocaleOverride != enteredLabel) {
                        currentLocaleOverride = enteredLabel
                        onLocaleOverrideChanged()
                    }
                }
            }
            .setNegativeButton(R.string.cancel_button) { _, _ ->
                showLocalePicker(context, onLocaleOverrideChanged)
            }
            .create()
        // Requests the soft keyboard as the dialog opens, so typing can start at once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }


    @JvmStatic
    fun applyLocaleOverride(context: Context, sharedPreferences: SharedPreferences, saveSystemLocale: Boolean = true): Context {
        var newContext = context

        // save system locale
        if (saveSystemLocale) {
            // Taken from the incoming context before any override is applied; pass false to keep
            // the value recorded earlier.
            defaultLocale = AndroidUtils.getLocaleCompat(context.resources.configuration).toString()
        }

        val localeOverride = parseLocaleOverride(sharedPreferences)
        if (localeOverride != null) {
            val overrideLocale = localeOverride
            Locale.setDefault(overrideLocale)
            // A copy is changed, so the passed context's configuration stays as it was; with no
            // override the original context is returned.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(overrideLocale)
            newContext = context.createConfigurationContext(configuration)
        }

        return newContext
    }


    fun showLocalePicker(
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
    ) {
        // Snapshot so the label list and the checked index are built from one value.
        val currentLocaleOverride = currentLocaleOverride
        val labels = mutableListOf<String>().apply {
            add("(Follow system locale)")
            // A custom override such as "fr_CA" is inserted right after the first label, giving
            // index 1, so it can still be shown checked.
            if (currentLocaleOverride != null && !supportedLocales.contains(currentLocaleOverride)) {
                add(currentLocaleOverride)
            }
            addAll(supportedLocales)
            add("(Add custom…)")
        }
        val currentIndex = if (currentLocaleOverride != null) labels.indexOf(currentLocaleOverride) else 0

        AlertDialogBuilder(context)
            .setTitleUpperCase("Locale Override")
            .setSingleChoiceItems(labels.toTypedArray(), currentIndex) { dialog, which ->
                val settingsLabel = labels[which]
                when (settingsLabel) {
                    "(Add custom…)" -> {
                        showCustomLocaleDialog(context, onLocaleOverrideChanged)
                    }

                    "(Follow system locale)" -> {
                        // Re-reads the live value, shadowing the snapshot taken when the picker
                        // opened.
                        val currentLocaleOverride = this.currentLocaleOverride
                        if (currentLocaleOverride != null) {
                            this.currentLocaleOverride = null
                            onLocaleOverrideChanged()
                        }
                    }

                    else -> {
                        if (this.currentLocaleOverride != settingsLabel) {
                            this.currentLocaleOverride = settingsLabel
                            onLocaleOverrideChanged()
                        }
                    }
                }
                // Dismissed after every choice, including "(Add custom…)", which has already
                // opened its own dialog.
                dialog.dismiss()
            }
            .show()
    }
}
