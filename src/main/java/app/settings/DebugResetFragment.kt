/*
 * Builds a debug screen of six tappable rows, each clearing one piece of stored seen-state so the
 * matching hint or prompt can show again. The handlers remove keys from
 * SettingsPrefs.settingsPrefs, mark UserCommSeenStore ids as unseen, or zero a timestamp. Three of
 * them confirm with a Snackbar. The reader-view and paywall resets show nothing, and the
 * privacy-policy reset opens a restart dialog. Every handler returns true, so each click counts as
 * handled.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.UserCommSeenStore
import com.google.android.material.snackbar.Snackbar
import flipboard.login.OnboardingController
import flipboard.service.SettingsPrefs

class DebugResetFragment : PreferenceFragmentCompat() {

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    val context = requireContext()
    val screen = preferenceManager.createPreferenceScreen(context)

    screen.addPreference(Preference(context).apply {
      title = "Reset Reader View Edu state"
      onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
        resetReaderViewEdu()
      }
      isIconSpaceReserved = false
    })

    screen.addPreference(Preference(context).apply {
      title = "Reset Paywall Indicator hint state"
      onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
        resetPaywallIndicatorHint()
      }
      isIconSpaceReserved = false
    })

    screen.addPreference(Preference(context).apply {
      title = "Reset View History EDU"
      onPreferenceClickListener = Preference.OnPreferenceClickListener { pref ->
        resetViewHistoryEdu(pref)
      }
      isIconSpaceReserved = false
    })

    screen.addPreference(Preference(context).apply {
      title = "Reset Personalize EDU"
      onPreferenceClickListener = Preference.OnPreferenceClickListener { pref ->
        resetPersonalizeEdu(pref)
      }
      isIconSpaceReserved = false
    })

    screen.addPreference(Preference(context).apply {
      title = "Reset Search more Topics prompt"
      onPreferenceClickListener = Preference.OnPreferenceClickListener { pref ->
        resetSearchTopicsTooltip(pref)
      }
      isIconSpaceReserved = false
    })

    screen.addPreference(Preference(context).apply {
      title = "Reset Privacy Policy Updated prompt"
      onPreferenceClickListener = Preference.OnPreferenceClickListener { pref ->
        resetPrivacyPolicyPrompt(pref, context)
      }
      isIconSpaceReserved = false
    })

    preferenceScreen = screen
  }

  private fun resetReaderViewEdu() : Boolean {
    val prefs = SettingsPrefs.settingsPrefs
    // The core-ktx edit block applies its changes asynchronously by default, and removing a key
    // that is not there has no effect.
    prefs.edit{

      remove("reader_view_visited")
    }
    return true
  }

  private fun resetPaywallIndicatorHint() : Boolean {
    val prefs = SettingsPrefs.settingsPrefs
    prefs.edit {
      remove("pref_key_auto_show_paywall_indicator_hint")
    }
    return true
  }

  private fun resetViewHistoryEdu(pref: Preference): Boolean {
    val prefs = SettingsPrefs.settingsPrefs
    prefs.edit {
      // Both keys are removed inside one edit, so they are applied together.
      remove("view_history_edu_seen")
      remove("view_history_home_edu_seen")
    }

    // view is null when the fragment has no view. In that case the keys are still cleared, but no
    // Snackbar appears.
    view?.let { Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show() }
    return true
  }

  private fun resetPersonalizeEdu(pref: Preference): Boolean {
    // This passes false for this id rather than removing anything, so the prompt is treated as not
    // yet seen.
    UserCommSeenStore.setSeen("personalize_for_you", false)
    view?.let { Snackbar.make(it, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show() }
    return true
  }

  private fun resetSearchTopicsTooltip(pref: Preference): Boolean {
    UserCommSeenStore.setSeen("search_more_topics_tooltip", false)
    view?.let { Snackbar.make(it, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show() }
    return true
  }
  private fun resetPrivacyPolicyPrompt(pref: Preference, context: Context): Boolean {
    // Zero clears the last-seen time. The dialog text says the prompt only appears on cold launch,
    // which is why a restart is offered here instead of a Snackbar.
    OnboardingController.privacyPolicyLastSeenSeconds = 0
    AppRestarter.showRestartDialog(context,"Privacy Policy Updated prompt state cleared", "Prompt only appears on cold launch")
    return true
  }
}
