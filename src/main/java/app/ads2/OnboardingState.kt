/*
 * Keeps the onboarding state as an int in settings preferences, bound lazily to its key with -1 as
 * the default.
 */
package app.ads2

import app.util.lazyProperty
import app.util2.PreferenceDelegates
import flipboard.service.SettingsPrefs

object OnboardingState {
    private val stateDelegate = lazyProperty {
        PreferenceDelegates.intPref(SettingsPrefs.settingsPrefs, "flipboard.app.PREF_KEY_ONBOARDING_STATE", -1)
    }

    @JvmStatic
    var state: Int by stateDelegate

    fun clearState() {
        SettingsPrefs.settingsPrefs.edit().run {
            remove("flipboard.app.PREF_KEY_ONBOARDING_STATE")
            apply()
        }
    }

    fun needsOnboarding() : Boolean {
        val currentState = state
        // Only states 0 and 3 need onboarding. The default -1 and every other value do not.
        return currentState == 0 || currentState == 3
    }
}
