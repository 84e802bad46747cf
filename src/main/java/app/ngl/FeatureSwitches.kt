/*
 * Decides whether NGL is on. An explicit user toggle in userSettingsPrefs always wins. When the
 * toggle is absent, the result falls back to a device flag or to membership in any of three
 * experiments. Each experiment requires isBoxerBuild and isTablet to be false, an eligibility flag
 * in settingsPrefs, and an Experiments bucket check on the device udid. Setting the toggle also
 * reloads favorites and finishes every open SectionActivity.
 */
package app.ngl

import experiments.Experiments
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs

/**
 * If the user is on the Samsung Foldable, the new UI will be shown by default.
 * If a user is a part of a specific NGL experiment, the new UI will be shown.
 * If a on a non-Samsung, non-foldable devices, old UI will have shown
 */
object FeatureSwitches {
    /**
     * The presence of this key, not its value, separates an explicit choice from no choice.
     */
    private const val PREF_KEY_NGL_TOGGLE = "pref_key_ngl_toggle"

    // returns null if the NGL user setting has not been set, then use the default
    @JvmStatic
    val nglToggle: Boolean?
        get() = if (!SettingsPrefs.userSettingsPrefs.contains(PREF_KEY_NGL_TOGGLE)) null else {
            // The false default is not reached, because contains already returned true.
            SettingsPrefs.userSettingsPrefs.getBoolean(PREF_KEY_NGL_TOGGLE, false)
        }

    @JvmStatic
    fun setNglToggle(enabled: Boolean?) {
        val editor = SettingsPrefs.userSettingsPrefs.edit()
        // Passing null removes the key, so nglToggle returns null again and isNglEnabled falls
        // back to the device and experiment checks.
        if (enabled == null) {
            editor.remove(PREF_KEY_NGL_TOGGLE)
        } else {
            editor.putBoolean(PREF_KEY_NGL_TOGGLE, enabled)
        }
        // apply updates the in-memory prefs immediately and writes to disk later, so the reloads
        // below already see the new value.
        editor.apply()
        // Only an explicit true or false triggers the reload. Clearing the toggle leaves favorites
        // and open screens untouched.
        if (enabled != null) {
            FavoritesManager.reloadFavoritesNow()
            FlipboardActivity.forEachActivity(SectionActivity::class.java, object : FlipboardActivity.ActivityVisitor<SectionActivity?> {
                override fun run(activity: SectionActivity?) {
                    activity!!.finish()
                }
            })
        }
    }

    @JvmStatic
    fun isNglEnabled(): Boolean {
            val nglToggle = nglToggle
            // Example: with the toggle unset, no device flag, and 486 eligibility plus a bucket
            // hit, the result is true. With the toggle set to false, the result is false whatever
            // the experiments say. The || chain stops at the first true.
            return nglToggle ?: (FlipboardManager.instance.isSamsungFold || isInExperiment447 || isInExperiment486 || isInExperiment725)
    }

    /** The usage and API clients report the NGL variant under these names. */
    @JvmStatic
    fun isNglVariantEnabled(): Boolean = isNglEnabled()

    @JvmStatic
    fun isVariantEnabled(): Boolean = isNglEnabled()

    /** The reader's scrolling layout is the NGL layout; setting it is the user's explicit toggle. */
    var isScrollMode: Boolean
        get() = isNglEnabled()
        set(value) = setNglToggle(value)

    private val isEligibleForNgl: Boolean
        /**
         * This reads settingsPrefs, not userSettingsPrefs, and yields false when the flag was
         * never stored.
         */
        private get() = SettingsPrefs.settingsPrefs.getBoolean("pref_key_eligible_for_ngl_experiment", false)

    private val isInExperiment447: Boolean
         get() {
             // All three experiment getters share this shape: a build, device and eligibility
             // condition combined with AND with a bucket check.
             val condition =
                !FlipboardManager.instance.isBoxerBuild && !FlipboardManager.instance.isTablet && isEligibleForNgl
            // The bucket check runs even when condition is false, because it is computed before
            // the final AND.
            val nglExperiment = Experiments.isInBucket(447, FlipboardManager.instance.udid, 100, 1, 10)
            return condition && nglExperiment
        }

    private val isEligibleForNgl486: Boolean
        private get() = SettingsPrefs.settingsPrefs.getBoolean("pref_key_eligible_for_ngl_experiment_486", false)

    private val isInExperiment486: Boolean
        private get() {
            val condition: Boolean = !FlipboardManager.instance.isBoxerBuild &&
                    !FlipboardManager.instance.isTablet && isEligibleForNgl486

            // Same shape as experiment 447, with its own eligibility key and bucket arguments.
            val nglExperiment = Experiments.isInBucket(486, FlipboardManager.instance.udid, 100, 41, 60)
            return condition && nglExperiment
        }

    private val isEligibleForNgl725: Boolean
        private get() = SettingsPrefs.settingsPrefs.getBoolean("pref_key_eligible_for_ngl_experiment_725", false)

    private val isInExperiment725: Boolean
        private get() {
            val condition: Boolean = !FlipboardManager.instance.isBoxerBuild &&
                    !FlipboardManager.instance.isTablet && isEligibleForNgl725

            // Same shape again, differing only in its eligibility key and its bucket arguments.
            val nglExperiment = Experiments.isInBucket(725, FlipboardManager.instance.udid, 100, 13, 18)
            return condition && nglExperiment
        }
}
