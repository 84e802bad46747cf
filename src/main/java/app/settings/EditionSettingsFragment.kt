/*
 * Lists content guide editions as radio entries, with a locally built "System Default" edition
 * first. The entry flagged currentEdition starts checked, or System Default when no edition is
 * flagged, and the screen scrolls to it. Picking a different entry moves the currentEdition flag,
 * pushes that edition's language and locale into ContentGuideStore, refetches the content guide
 * and refreshes the current user.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideStore
import flipboard.service.FlipboardManager
import rx.DisposableObserver
class EditionSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val rootPrefScreen = preferenceManager.createPreferenceScreen(context)

        // Add "System Default" option at the top
        val systemDefaultOption = ConfigEdition().apply {
            displayName = context.getString(R.string.settings_content_guide_system_default)
            // These language and locale values are what ContentGuideStore receives when this entry
            // is picked.
            language = "use_system_default"
            locale = "use_system_default"
        }

        // toMutableList makes a copy, so inserting System Default at index 0 leaves
        // ContentGuideStore.editions unchanged.
        val editions = ContentGuideStore.editions.toMutableList()
        editions.add(0, systemDefaultOption)

        // Determine currently selected edition
        var currentEdition = editions.firstOrNull { it.currentEdition } ?: systemDefaultOption
        var selectedPreference: CheckBoxPreference? = null

        for (edition in editions) {
            val pref = RadioButtonPreference(context).apply {
                title = edition.displayName
                isChecked = edition == currentEdition
                isIconSpaceReserved = false
                if (isChecked) selectedPreference = this
                setOnPreferenceClickListener {
                    // A tap on the already selected entry changes nothing. The old edition's flag
                    // is cleared before currentEdition is reassigned; otherwise both would stay
                    // flagged. Example: going from System Default to edition X sets System
                    // Default's flag to false and X's to true, and the store gets X's language and
                    // locale.
                    if (selectedPreference != this@apply) {
                        selectedPreference?.apply {
                            isChecked = false
                        }
                        selectedPreference = this@apply
                        currentEdition.currentEdition = false
                        currentEdition = edition
                        currentEdition.currentEdition = true
                        ContentGuideStore.setLanguage(currentEdition.language)
                        ContentGuideStore.setLocale(currentEdition.locale)
                        ContentGuideStore.currentEdition = currentEdition
                        // Subscribing starts the fetch; its result is not used here.
                        ContentGuideStore.fetchContentGuide().subscribe(DisposableObserver())
                        FlipboardManager.instance.currentUser.refresh()
                    }
                    true
                }
            }
            rootPrefScreen.addPreference(pref)
        }

        selectedPreference?.let { scrollToPreference(it) }

        preferenceScreen = rootPrefScreen
    }
}
